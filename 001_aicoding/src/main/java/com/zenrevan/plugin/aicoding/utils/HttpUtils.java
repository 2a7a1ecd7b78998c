/*
 * Sends the plugin's requests to its server over Apache HttpClient and returns either parsed
 * AICodingResponse objects or raw response strings. Each feature method (completion, explanation,
 * comment, translation, test generation, refactoring) wraps sendPostRequest in a CompletableFuture
 * on one shared thread pool, parses the JSON and passes it through postProcess. sendPostRequest
 * and sendGetRequest get their bearer token from getAccessToken, which reuses the token cached in
 * Globals or fetches a new one with the user key and caches it. I/O failures are not thrown to
 * callers: notices, response bodies and exception messages all come back as the result string, and
 * stack traces are posted to the error-logging endpoint.
 */
package com.zenrevan.plugin.aicoding.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrevan.plugin.aicoding.configs.Codes;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.notifications.Notifier;
import com.zenrevan.plugin.aicoding.request.ChatCompletionRequest;
import com.zenrevan.plugin.aicoding.request.ErrorLogging;
import com.zenrevan.plugin.aicoding.request.Prompt;
import com.zenrevan.plugin.aicoding.request.UserResponse;
import com.zenrevan.plugin.aicoding.response.AICodingResponse;
import com.zenrevan.plugin.aicoding.response.AuthResponse;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    /**
     * Shared by every async method here, so at most as many requests as there are processors run
     * at once and the rest wait in the pool's queue.
     */
    private static final java.util.concurrent.ExecutorService executorService =
        java.util.concurrent.Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * One mapper serves all parses of AICodingResponse and AuthResponse; a configured ObjectMapper
     * can be shared across the pool threads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Only two codes are acted on: OVERUSE shows the server's message as a notification, and
     * COMPLETION_RESULT_EMPTY replaces the message with a fixed notice; any other code passes
     * through unchanged.
     */
    private static AICodingResponse postProcess(AICodingResponse aiCodingResponse) {
        if (aiCodingResponse.getCode() == Codes.OVERUSE)
            Notifier.showMessage(aiCodingResponse.getMessage(), true);
        else if (aiCodingResponse.getCode() == Codes.COMPLETION_RESULT_EMPTY) {
            aiCodingResponse.setMessage("죄송합니다. 현재 추천할 만한 코드가 없습니다.");
        }

        return aiCodingResponse;
    }

    /**
     * Posts the prompt to the code-completion URL on the pool and completes with the parsed
     * response; the feature methods below repeat this flow and differ only in the URL taken from
     * Configs.
     */
    public static CompletableFuture<AICodingResponse> postCodeCompletionsAsync(Prompt prompt) {
        return CompletableFuture.supplyAsync(() -> {
            AICodingResponse aiCodingResponse = new AICodingResponse();
            // The string may be a JSON body, one of getAccessToken's notices, or an exception
            // message, because sendPostRequest returns all of these in place of throwing.
            String response = sendPostRequest(Configs.getCodeCompletionUrl(), prompt.toJSONString(), "BearerToken");
            try {
                // A non-JSON string fails here. For example, with no API key the notice returned
                // above cannot be parsed, so the catch returns code ERROR with that notice as the
                // message.
                aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
                return postProcess(aiCodingResponse);
            } catch (IOException e) {
                // The fresh instance from the start of the lambda is filled here, because the
                // reassignment above did not happen when readValue threw.
                postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                aiCodingResponse.setCode(Codes.ERROR);
                aiCodingResponse.setMessage(response);
                return aiCodingResponse;
            }
        }, executorService);
    }

    /**
     * Same flow as postCodeCompletionsAsync, against the completion URL.
     */
    public static CompletableFuture<AICodingResponse> postCompletionsAsync(Prompt prompt) {
        return CompletableFuture.supplyAsync(() -> {

            AICodingResponse aiCodingResponse = new AICodingResponse();
            String response = sendPostRequest(Configs.getCompletionUrl(), prompt.toJSONString(), "BearerToken");
            try {
                aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
                return postProcess(aiCodingResponse);
            } catch (IOException e) {
                postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                aiCodingResponse.setCode(Codes.ERROR);
                aiCodingResponse.setMessage(response);
                return aiCodingResponse;
            }
        }, executorService);
    }

    /**
     * Same flow as postCodeCompletionsAsync, against the explanation URL.
     */
    public static CompletableFuture<AICodingResponse> postExplanationAsync(Prompt prompt) {
        return CompletableFuture.supplyAsync(() -> {

            AICodingResponse aiCodingResponse = new AICodingResponse();
            String response = sendPostRequest(Configs.getExplanationUrl(), prompt.toJSONString(), "BearerToken");
            try {
                aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
                return postProcess(aiCodingResponse);
            } catch (IOException e) {
                postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                aiCodingResponse.setCode(Codes.ERROR);
                aiCodingResponse.setMessage(response);
                return aiCodingResponse;
            }
        }, executorService);
    }

    /**
     * Same flow as postCodeCompletionsAsync, against the comment URL.
     */
    public static CompletableFuture<AICodingResponse> postCommentAsync(Prompt prompt) {
        return CompletableFuture.supplyAsync(() -> {

            AICodingResponse aiCodingResponse = new AICodingResponse();
            String response = sendPostRequest(Configs.getCommentUrl(), prompt.toJSONString(), "BearerToken");
            try {
                aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
                return postProcess(aiCodingResponse);
            } catch (IOException e) {
                postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                aiCodingResponse.setCode(Codes.ERROR);
                aiCodingResponse.setMessage(response);
                return aiCodingResponse;
            }
        }, executorService);
    }

    /**
     * Same flow as postCodeCompletionsAsync, against the translation URL.
     */
    public static CompletableFuture<AICodingResponse> postTranslationAsync(Prompt prompt) {
        return CompletableFuture.supplyAsync(() -> {

            AICodingResponse aiCodingResponse = new AICodingResponse();
            String response = sendPostRequest(Configs.getTranslationUrl(), prompt.toJSONString(), "BearerToken");
            try {
                aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
                return postProcess(aiCodingResponse);
            } catch (IOException e) {
                postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                aiCodingResponse.setCode(Codes.ERROR);
                aiCodingResponse.setMessage(response);
                return aiCodingResponse;
            }
        }, executorService);
    }

    /**
     * Same flow as postCodeCompletionsAsync, against the test-code generation URL.
     */
    public static CompletableFuture<AICodingResponse> postTestCodeGenAsync(Prompt prompt) {
        return CompletableFuture.supplyAsync(() -> {

            AICodingResponse aiCodingResponse = new AICodingResponse();
            String response = sendPostRequest(Configs.getTestCodeGenUrl(), prompt.toJSONString(), "BearerToken");
            try {
                aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
                return postProcess(aiCodingResponse);
            } catch (IOException e) {
                postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                aiCodingResponse.setCode(Codes.ERROR);
                aiCodingResponse.setMessage(response);
                return aiCodingResponse;
            }
        }, executorService);
    }

    /**
     * Same flow as postCodeCompletionsAsync, against the refactor URL.
     */
    public static CompletableFuture<AICodingResponse> postRefactorAsync(Prompt prompt) {
        return CompletableFuture.supplyAsync(() -> {

            AICodingResponse aiCodingResponse = new AICodingResponse();
            String response = sendPostRequest(Configs.getRefactorUrl(), prompt.toJSONString(), "BearerToken");
            try {
                aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
                return postProcess(aiCodingResponse);
            } catch (IOException e) {
                postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                aiCodingResponse.setCode(Codes.ERROR);
                aiCodingResponse.setMessage(response);
                return aiCodingResponse;
            }
        }, executorService);
    }

    /**
     * Fire-and-forget: the future is not returned and the server's reply, including any notice or
     * error string, is dropped.
     */
    public static void postUserResponseAsync(UserResponse userResponse) {

        CompletableFuture.runAsync(() -> {
            sendPostRequest(Configs.getUserResponseUrl(), userResponse.toJSONString(), "BearerToken");
        }, executorService);
    }

    /**
     * Posts an error text to the logging URL without waiting; in DEBUGGING mode it is also shown
     * as a notification on the calling thread.
     */
    public static void postErrorLoggingAsync(String error) {
        if (Configs.DEBUGGING)
            Notifier.showMessage("postErrorLoggingAsync: "+error, true);

        // Built on the caller's thread, so the apiKey read now is the one sent even if Globals
        // changes before the pool runs the post.
        ErrorLogging errorLogging = new ErrorLogging(Globals.getInstance().apiKey, error);
        // NoAuth keeps error logging independent of getAccessToken, so a failed token fetch can
        // still be logged.
        CompletableFuture.runAsync(() -> sendPostRequest(Configs.getErrorLoggingUrl(), errorLogging.toJSONString(), "NoAuth"), executorService);
    }


    /**
     * Unlike the feature methods, the chat reply is returned as the raw string with no parsing or
     * postProcess.
     */
    public static CompletableFuture<String> postChatAsync(ChatCompletionRequest chatCompletionRequest) {
        return CompletableFuture.supplyAsync(() -> {
            return sendPostRequest(Configs.getChatUrl(), chatCompletionRequest.toJSONString(), "BearerToken");
        }, executorService);
    }

    /**
     * Returns the raw body of the topic GET, sent with the bearer token.
     */
    public static CompletableFuture<String> getTopicAsync() {

        return CompletableFuture.supplyAsync(() -> {
            return sendGetRequest(Configs.getTopicUrl(), "BearerToken");
        }, executorService);
    }

    /**
     * Sent without authorization, so it does not depend on the API key or on a token.
     */
    public static CompletableFuture<String> getCompletionIntroMessageAsync() {
        return CompletableFuture.supplyAsync(() -> {
            return sendGetRequest(Configs.getCompletionIntroUrl(), "NoAuth");
        }, executorService);
    }

    /**
     * Health check without authorization; the result is the raw body or an error message, never an
     * exception for I/O failure.
     */
    public static CompletableFuture<String> healthCheckAsync() {
        return CompletableFuture.supplyAsync(() -> {
            return sendGetRequest(Configs.getHealthLiveUrl(), "NoAuth");
        }, executorService);
    }

    /**
     * Returns the cached token, a freshly issued one, or one of three fixed notices. The callers
     * tell these apart by comparing against the exact notice texts, so any wording change must be
     * made in all three places.
     */
    public static String getAccessToken() {
        Globals globals = Globals.getInstance();
        String accessToken = globals.getAccessToken();
        String userKey = Configs.getInstance().getUserKey();

        // The key is checked before the cache, so an empty key yields the notice even if a token
        // is still cached.
        if (userKey.isEmpty()) {
            return "`API Key`가 입력되지 않았습니다.\n" +
                    "CODEV > Config 탭에서 `API Key`를 확인하시기 바랍니다.";
        }

        // Only an empty cache leads to a network call; a non-empty cached token is returned as is,
        // without any check that it is still valid.
        if (accessToken.isEmpty()) {

            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(Configs.getAuthDeviceUrl());
            // Outside PROD_MODE both connecting and waiting for data are limited to 1000 ms; in
            // production the client defaults apply.
            if (!Configs.PROD_MODE) {
                RequestConfig requestConfig = RequestConfig.custom()
                        .setConnectTimeout(1000)
                        .setSocketTimeout(1000)
                        .build();
                httpPost.setConfig(requestConfig);
            }

            httpPost.setHeader("Content-Type", "application/json");
            // The token is requested with the user key in a header; no request body is sent.
            httpPost.setHeader("User-Key", userKey);

            httpPost.setHeader("Client-Type", "jetbrains");
            httpPost.setHeader("Device-Info", Configs.getInstance().getDeviceInfo().toString());

            // In DEBUGGING mode the headers, including the user key, are shown in a notification.
            if (Configs.DEBUGGING) {
                String headers = "[User-Key]: " + userKey + "\n" +
                        "[Client-Type]: " + "jetbrains"
                        + "\n" +
                        "[Device-Info]: " + Configs.getInstance().getDeviceInfo().toString();
                Notifier.showMessage(headers, false);
            }
            try {
                LocalDateTime startTime = LocalDateTime.now();
                CloseableHttpResponse response = httpClient.execute(httpPost);
                LocalDateTime endTime = LocalDateTime.now();
                Duration duration = Duration.between(startTime, endTime);
                if (Configs.DEBUGGING)
                    Notifier.showMessage("Response time: " + duration.toMillis() + "ms, \n" + response.toString() + "\n" + userKey, false);

                HttpEntity responseEntity = response.getEntity();
                // Only status 200 stores a token. A 401 or any other status returns a notice and
                // leaves the cache empty, so the next call asks the server again.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200 -> {
                        // The body is parsed with the shared mapper; a parse failure is an
                        // IOException and ends in the catch below with the system notice.
                        AuthResponse authResponse = objectMapper.readValue(EntityUtils.toString(responseEntity), AuthResponse.class);

                        accessToken = authResponse.getAccessToken();
                        globals.setAccessToken(accessToken);
                    }
                    case 401 ->
                            accessToken = "인증 오류가 발생했습니다.\n등록된 `API Key`를 확인하시기 바랍니다.";

                    default ->
                            accessToken = "시스템에 문제가 발생했습니다. 관리자에 확인바랍니다.";
                }


            } catch (IOException e) {
                // The stack trace is posted through postErrorLoggingAsync, which uses NoAuth and
                // so does not call back into getAccessToken.
                postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                Notifier.showMessage("Error: " + e.getMessage() + "\n" + userKey, false);
                // No token was issued, so the request ends with the system notice.
                accessToken = "시스템에 문제가 발생했습니다. 관리자에 확인바랍니다.";

            } finally {
                try {
                    // The client is created per call and closed here on every path; a close
                    // failure is logged but does not change the returned value.
                    httpClient.close();
                } catch (IOException e) {
                    postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                    Notifier.showMessage("Error: " + e.getMessage() + "\n" + userKey, false);
                }
            }
        }
        return accessToken;
    }

    /**
     * GET counterpart of sendPostRequest with the same token handling, status rules and single
     * retry on an expired cached token; it returns the body, a notice, or an error message as a
     * string.
     */
    public static String sendGetRequest(String url, String authorization) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(url);

        // Starts empty so that a close failure after an early exception still produces "\n"
        // followed by the close message.
        String resMsg = "";
        if (!Configs.PROD_MODE) {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(1000)
                    .setSocketTimeout(1000)
                    .build();
            httpGet.setConfig(requestConfig);
        }

        // Only a token taken from the cache may have expired, so only then is a -1002 answer
        // retried with a fresh one; a fresh token that is refused ends the request.
        boolean tokenCached = authorization.equals("BearerToken") && !Globals.getInstance().getAccessToken().isEmpty();
        // tokenCached must be read before this call, because a successful getAccessToken stores
        // the new token and would otherwise mark a just-issued token as cached.
        if (authorization.equals("BearerToken")) {
            String accessToken = HttpUtils.getAccessToken();
            // A notice in place of a token ends the request before anything is sent, and the
            // notice becomes the result string.
            if (accessToken.equals("`API Key`가 입력되지 않았습니다.\n" +
                    "CODEV > Config 탭에서 `API Key`를 확인하시기 바랍니다.")
                    || accessToken.equals("인증 오류가 발생했습니다.\n등록된 `API Key`를 확인하시기 바랍니다.")
                    || accessToken.equals("시스템에 문제가 발생했습니다. 관리자에 확인바랍니다.")) {
                return accessToken;
            }

            // ----------------------------------------------------------
            // Authorization Header
            httpGet.setHeader("Authorization", "bearer " + accessToken);
        }

        // The JSON content type is set even though a GET here has no body.
        httpGet.setHeader("Content-Type", "application/json");

        httpGet.setHeader("Client-Type", "jetbrains");
        httpGet.setHeader("Device-Info", Configs.getInstance().getDeviceInfo().toString());

        // ----------------------------------------------------------
        // Send GET request
        try {

                LocalDateTime startTime = LocalDateTime.now();
                CloseableHttpResponse response = httpClient.execute(httpGet);
                LocalDateTime endTime = LocalDateTime.now();
                Duration duration = Duration.between(startTime, endTime);
                if (Configs.DEBUGGING)
                    Notifier.showMessage("Response time: " + duration.toMillis() + "ms, \n" + response.toString(), false);

                // Any status other than 500 returns its body unchanged, so a 401 or 404 body
                // reaches the caller as if it were a normal reply.
                if (response.getStatusLine().getStatusCode() != 500) {
                    HttpEntity responseEntity = response.getEntity();
                    resMsg = EntityUtils.toString(responseEntity);
                }
                else {
                    String responseBody = EntityUtils.toString(response.getEntity());

                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode rootNode = objectMapper.readTree(responseBody);
                        // path returns a missing node when "code" is absent, and asInt on it gives
                        // 0, so such a body is returned as it is.
                        int code = rootNode.path("code").asInt();

                        // Same token-expiry retry as in sendPostRequest: the cache is cleared and
                        // the call is made once more with a fresh token.
                        if (code == Codes.TOKEN_EXPIRED && tokenCached) {
                            // Clearing the cache makes the recursive call's getAccessToken fetch a
                            // new token. In that call tokenCached is false, so a second expired
                            // answer is returned instead of retried.
                            Globals.getInstance().setAccessToken("");

                            // 재 호출
                            return sendGetRequest(url, authorization);
                        }
                        else {
                            resMsg = responseBody;
                        }
                    } catch (JsonProcessingException e) {
                        postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                        // This IOException is caught by the outer catch, so after logging the
                        // result is still the raw 500 body, carried as the exception message.
                        throw new IOException(responseBody);
                    }
                }


        } catch (IOException e) {
            // Network, timeout and body-read failures become the result string here; callers never
            // see the exception.
            resMsg = e.getMessage();

        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                // A close failure is appended instead of replacing the result, e.g. "body" and
                // "closed" give "body\nclosed".
                resMsg = String.format("%s\n%s", resMsg, e.getMessage());
            }
        }

        return resMsg;
    }


    /**
     * Posts a JSON body and returns the reply as a string. BearerToken adds a token from
     * getAccessToken; any other value, such as "NoAuth", sends no Authorization header.
     */
    public static String sendPostRequest(String url, String body, String authorization) {

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        if (!Configs.PROD_MODE) {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(1000)
                    .setSocketTimeout(1000)
                    .build();
            httpPost.setConfig(requestConfig);
        }

        // Only a token taken from the cache may have expired, so only then is a -1002 answer
        // retried with a fresh one; a fresh token that is refused ends the request.
        boolean tokenCached = authorization.equals("BearerToken") && !Globals.getInstance().getAccessToken().isEmpty();
        // As in sendGetRequest, the flag above is taken before getAccessToken can fill the cache.
        if (authorization.equals("BearerToken")) {
            String accessToken = HttpUtils.getAccessToken();
            // These texts must match getAccessToken's notices exactly; a mismatch would send the
            // notice as a bearer token.
            if (accessToken.equals("`API Key`가 입력되지 않았습니다.\n" +
                    "CODEV > Config 탭에서 `API Key`를 확인하시기 바랍니다.")
                    || accessToken.equals("인증 오류가 발생했습니다.\n등록된 `API Key`를 확인하시기 바랍니다.")
                    || accessToken.equals("시스템에 문제가 발생했습니다. 관리자에 확인바랍니다.")) {
                return accessToken;
            }

            // ----------------------------------------------------------
            // Authorization Header
            httpPost.setHeader("Authorization", "bearer " + accessToken);
        }

        httpPost.setHeader("Content-Type", "application/json");

        httpPost.setHeader("Client-Type", "jetbrains");
        httpPost.setHeader("Device-Info", Configs.getInstance().getDeviceInfo().toString());

        // ContentType.APPLICATION_JSON encodes the body as UTF-8 and also sets the entity's
        // content type.
        HttpEntity requestEntity = new StringEntity(body, ContentType.APPLICATION_JSON);
        httpPost.setEntity(requestEntity);


        // ----------------------------------------------------------
        // Send POST request
        String resMsg = "";

        try {

                LocalDateTime startTime = LocalDateTime.now();
                CloseableHttpResponse response = httpClient.execute(httpPost);
                LocalDateTime endTime = LocalDateTime.now();
                Duration duration = Duration.between(startTime, endTime);
                if (Configs.DEBUGGING)
                    Notifier.showMessage("Response time: " + duration.toMillis() + "ms, \n" + response.toString(), false);

                // Statuses other than 500 pass their body straight back, whatever the code.
                if (response.getStatusLine().getStatusCode() != 500) {
                    HttpEntity responseEntity = response.getEntity();
                    resMsg = EntityUtils.toString(responseEntity);
                }
                else {
                    String responseBody = EntityUtils.toString(response.getEntity());

                    // Only a 500 body is inspected, since that is where the server reports the
                    // token-expired code.
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode rootNode = objectMapper.readTree(responseBody);
                        // A 500 body without a "code" field reads as code 0 and is returned as
                        // it is.
                        int code = rootNode.path("code").asInt();

                        // Server code -1002 clears the cached token so the recursive call runs
                        // getAccessToken again and fetches a fresh one. That call has no cached
                        // token, so it is not retried again.
                        if (code == Codes.TOKEN_EXPIRED && tokenCached) {
                            Globals.getInstance().setAccessToken("");

                            // 재 호출
                            return sendPostRequest(url, body, authorization);
                        }
                        else {
                            resMsg = responseBody;
                        }
                    } catch (JsonProcessingException e) {
                        // A failed error log is not logged again, which would post without end.
                        if (!url.equals(Configs.getErrorLoggingUrl()))
                            postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
                        // Caught by the outer catch, so the result becomes the raw body.
                        throw new IOException(responseBody);
                    }
                }
        } catch (IOException e) {
            // For example, a timeout outside PROD_MODE after 1000 ms yields the exception's
            // message as the result, which the feature methods then fail to parse and report with
            // code ERROR.
            resMsg = e.getMessage();

        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                // The close message is appended after a newline so that an earlier body or error
                // is kept.
                resMsg = String.format("%s\n%s", resMsg, e.getMessage());
            }
        }

        return resMsg;
    }

    /**
     * Opens the address in the system's default browser; a malformed address or a failure to
     * launch is only posted to the error log, and the caller is not told.
     */
    public static void browser(String uri) {
        try {
            Desktop.getDesktop().browse(new URI(uri));
        } catch (IOException | URISyntaxException e) {
            postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
        }
    }
}
