#!/usr/bin/env bash
# Prepares MariaDB for soar: installs mariadb-server when missing, starts it, creates database and user soar.
set -e
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
service mariadb start >/dev/null || service mariadb restart >/dev/null
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS soar CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'soar'@'localhost' IDENTIFIED BY 'soar';
GRANT ALL PRIVILEGES ON soar.* TO 'soar'@'localhost';
FLUSH PRIVILEGES;
SQL
