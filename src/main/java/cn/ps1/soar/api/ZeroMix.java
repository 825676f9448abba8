package cn.ps1.soar.api;

/**
 * cn.ps1.soar.api.ZeroMix
 */
public interface ZeroMix {
}
