package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the aolai framework's HttpsService, written from this project's calls.
 */
@Service
public class HttpsService {

    @Autowired
    private UtilsService utils;

    /** POSTs the params as JSON to the host's "url" and answers the body. */
    public String httpPost(Map<String, String> host, Map<String, Object> params) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(host.get("url")))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(utils.obj2Str(params))).build();
        try {
            return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            throw new FailedException();
        }
    }

}
