/*
 * Sends the plugin's requests to the Corus server and turns the replies into strings or
 * AICodingResponse objects. Every API call goes through sendPostRequest or sendGetRequest, which
 * first call getAccessToken: it returns the token cached in Globals or, when that is empty, trades
 * the configured user key for a new token at the auth endpoint and caches it. The async wrappers
 * run those blocking calls on one shared thread pool and parse the text they return, so a reply
 * that is not the expected JSON becomes an ERROR response carrying that text. When a cached token
 * draws a 500 reply with code -1002, the token is cleared and the request is sent once more.
 */
package com.zenrevan.plugin.corus.utils;

import static com.zenrevan.plugin.corus.configs.Configs.AUTH_DEVICE_URL;
import static com.zenrevan.plugin.corus.configs.Configs.CHAT_URL;
import static com.zenrevan.plugin.corus.configs.Configs.CODE_COMPLETION_URL;
import static com.zenrevan.plugin.corus.configs.Configs.COMMENT_URL;
import static com.zenrevan.plugin.corus.configs.Configs.COMPLETION_URL;
import static com.zenrevan.plugin.corus.configs.Configs.EXPLANATION_URL;
import static com.zenrevan.plugin.corus.configs.Configs.PROD_MODE;
import static com.zenrevan.plugin.corus.configs.Configs.TEST_CODE_GEN_URL;
import static com.zenrevan.plugin.corus.configs.Configs.TOPIC_URL;
import static com.zenrevan.plugin.corus.configs.Configs.USER_RESPONSE_URL;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrevan.plugin.corus.configs.Codes;
import com.zenrevan.plugin.corus.configs.Configs;
import com.zenrevan.plugin.corus.configs.Globals;
import com.zenrevan.plugin.corus.configs.Messages;
import com.zenrevan.plugin.corus.notifications.Notifier;
import com.zenrevan.plugin.corus.request.ChatCompletionRequest;
import com.zenrevan.plugin.corus.request.Prompt;
import com.zenrevan.plugin.corus.request.UserResponse;
import com.zenrevan.plugin.corus.response.AICodingResponse;
import com.zenrevan.plugin.corus.response.AuthResponse;
import com.zenrevan.plugin.corus.response.DataItem;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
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
   * Shared by all async methods and sized to the processor count. Calls beyond that many wait in
   * the pool's queue instead of opening more connections.
   */
  private static final ExecutorService executorService =
          Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
  /**
   * One mapper reused by every parse in the async wrappers and in getAccessToken.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * '\r\n'을 '\n'으로 변환해서 리턴하는 함수
   *
   * @param aiCodingResponse
   * @return aiCodingResponse
   */
  public static AICodingResponse removeUnnecessaryText(AICodingResponse aiCodingResponse) {
    // Only successful responses are normalised; error responses keep their data untouched. Each
    // item's text is rewritten in place, e.g. "a\r\nb" becomes "a\nb".
    if (aiCodingResponse.getCode() == Codes.SUCCESS) {
      List<DataItem> dataItems = aiCodingResponse.getData();
      dataItems.forEach(
              item -> item.setText(item.getText().replaceAll("\r\n", "\n"))
      );
      aiCodingResponse.setData(dataItems);
    }
    return aiCodingResponse;
  }

  /**
   * 비동기로 코드 완성 요청
   *
   * @param prompt
   * @return CompletableFuture<AICodingResponse>
   */
  public static CompletableFuture<AICodingResponse> postCodeCompletionsAsync(Prompt prompt) {
    // The same pattern is used by all five AICodingResponse methods, which differ only in the URL.
    // sendPostRequest does not throw on network failure; it returns either the server body or an
    // error text.
    return CompletableFuture.supplyAsync(() -> {
      AICodingResponse aiCodingResponse = new AICodingResponse();
      String response = sendPostRequest(CODE_COMPLETION_URL, prompt.toJSONString());
      try {
        // The text may be the API-key notice or an exception message rather than JSON. The parse
        // then throws before the assignment, so the catch still holds the fresh empty response.
        aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
        return removeUnnecessaryText(aiCodingResponse);
      } catch (IOException e) {
        // Marks the failure and keeps the raw text as the message, so callers can show why it
        // failed.
        aiCodingResponse.setCode(Codes.ERROR);
        aiCodingResponse.setMessage(response);
        return aiCodingResponse;
      }
    }, executorService);
  }

  /**
   * 비동기로 완성 요청
   *
   * @param prompt
   * @return CompletableFuture<AICodingResponse>
   */
  public static CompletableFuture<AICodingResponse> postCompletionsAsync(Prompt prompt) {
    return CompletableFuture.supplyAsync(() -> {
      AICodingResponse aiCodingResponse = new AICodingResponse();
      String response = sendPostRequest(COMPLETION_URL, prompt.toJSONString());
      try {
        aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
        return removeUnnecessaryText(aiCodingResponse);
      } catch (IOException e) {
        aiCodingResponse.setCode(Codes.ERROR);
        aiCodingResponse.setMessage(response);
        return aiCodingResponse;
      }
    }, executorService);
  }

  /**
   * 비동기로 설명 찾기 요청
   *
   * @param prompt
   * @return CompletableFuture<AICodingResponse>
   */
  public static CompletableFuture<AICodingResponse> postExplanationAsync(Prompt prompt) {
    return CompletableFuture.supplyAsync(() -> {
      AICodingResponse aiCodingResponse = new AICodingResponse();
      String response = sendPostRequest(EXPLANATION_URL, prompt.toJSONString());
      try {
        aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
        return removeUnnecessaryText(aiCodingResponse);
      } catch (IOException e) {
        aiCodingResponse.setCode(Codes.ERROR);
        aiCodingResponse.setMessage(response);
        return aiCodingResponse;
      }
    }, executorService);
  }

  /**
   * 비동기로 주석 달기 요청
   *
   * @param prompt
   * @return CompletableFuture<AICodingResponse>
   */
  public static CompletableFuture<AICodingResponse> postCommentAsync(Prompt prompt) {
    return CompletableFuture.supplyAsync(() -> {
      AICodingResponse aiCodingResponse = new AICodingResponse();
      String response = sendPostRequest(COMMENT_URL, prompt.toJSONString());
      try {
        aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
        return removeUnnecessaryText(aiCodingResponse);
      } catch (IOException e) {
        aiCodingResponse.setCode(Codes.ERROR);
        aiCodingResponse.setMessage(response);
        return aiCodingResponse;
      }
    }, executorService);
  }

  /**
   * 비동기로 테스트 코드 만들기 요청
   *
   * @param prompt
   * @return CompletableFuture<AICodingResponse>
   */
  public static CompletableFuture<AICodingResponse> postTestCodeGenAsync(Prompt prompt) {
    return CompletableFuture.supplyAsync(() -> {
      AICodingResponse aiCodingResponse = new AICodingResponse();
      String response = sendPostRequest(TEST_CODE_GEN_URL, prompt.toJSONString());
      try {
        aiCodingResponse = objectMapper.readValue(response, AICodingResponse.class);
        return removeUnnecessaryText(aiCodingResponse);
      } catch (IOException e) {
        aiCodingResponse.setCode(Codes.ERROR);
        aiCodingResponse.setMessage(response);
        return aiCodingResponse;
      }
    }, executorService);
  }

  /**
   * 사용자 응답 확인을 비동기로 서버로 전송
   *
   * @param userResponse
   */
  public static void postUserResponseAsync(UserResponse userResponse) {
    // Nothing is returned, and the server's answer, including any error text, is discarded.
    CompletableFuture.runAsync(() -> sendPostRequest(USER_RESPONSE_URL, userResponse.toJSONString()), executorService);
  }

  /**
   * 비동기로 챗 요청
   *
   * @param chatCompletionRequest
   * @return CompletableFuture<String>
   */
  public static CompletableFuture<String> postChatAsync(ChatCompletionRequest chatCompletionRequest) {
    // Returns the raw reply text unparsed; on failure this is the notice or error text produced by
    // sendPostRequest.
    return CompletableFuture.supplyAsync(() -> sendPostRequest(CHAT_URL, chatCompletionRequest.toJSONString()), executorService);
  }

  /**
   * Same as postChatAsync but as a GET to the topic URL, so the caller receives raw text, error
   * text included.
   */
  public static CompletableFuture<String> getTopicAsync() {
    return CompletableFuture.supplyAsync(() -> sendGetRequest(TOPIC_URL), executorService);
  }

  /**
   * API Key를 통한 AccessToken 발급 요청
   *
   * @return AccessToken
   */
  public static String getAccessToken() {
    // The token lives in the Globals singleton and is shared by every request and thread, so one
    // successful authentication serves all later calls until it is cleared.
    Globals globals = Globals.getInstance();
    String accessToken = globals.getAccessToken();
    String userKey = Configs.getInstance().getUserKey();

    // Checked before the cache, so an empty key yields the notice text even when a token is
    // cached. The request methods compare against this exact text to stop before sending anything.
    if (userKey.isEmpty()) {
      return "`API Key`가 없거나 등록되지 않은 Key 입니다.\nCorus > Config 탭에서 `API Key`를 확인하시기 바랍니다.";
    }

    // Authentication happens only when nothing is cached; a non-empty token is returned without
    // contacting the server.
    if (accessToken.isEmpty()) {
      // A new client for each authentication, closed in the finally block whichever path is taken.
      CloseableHttpClient httpClient = HttpClients.createDefault();
      HttpPost httpPost = new HttpPost(AUTH_DEVICE_URL);
      httpPost.setHeader("Content-Type", "application/json");
      httpPost.setHeader("User-Key", userKey);
      httpPost.setHeader("Client-Type", "jetbrains");
      httpPost.setHeader("Device-Info", Configs.getInstance().getDeviceInfo().toString());
      // When not in production mode, the outgoing headers and the timing below are shown as
      // notifications.
      if (!PROD_MODE) {
        String headers = "[User-Key]: " + userKey + "\n"
                + "[Client-Type]: jetbrains" + "\n"
                + "[Device-Info]: " + Configs.getInstance().getDeviceInfo().toString();
        Notifier.showMessage(null, headers, false);
      }

      try {
        LocalDateTime startTime = LocalDateTime.now();
        // Authenticates with headers only, with no request body, and times the round trip for the
        // debug notice.
        CloseableHttpResponse response = httpClient.execute(httpPost);
        LocalDateTime endTime = LocalDateTime.now();
        Duration duration = Duration.between(startTime, endTime);
        if (!PROD_MODE) {
          Notifier.showMessage(null, "Response time: " + duration.toMillis() + "ms, \n" + response.toString() + "\n" + userKey, false);
        }

        HttpEntity responseEntity = response.getEntity();
        // If the auth call fails with an IOException, accessToken stays empty and is still
        // returned, so the following request goes out with an empty bearer value.
        AuthResponse authResponse = objectMapper.readValue(EntityUtils.toString(responseEntity), AuthResponse.class);
        // A reply that parses but lacks a token yields null, which is handled just below.
        accessToken = authResponse.getAccessToken();
        // A refused key gets no token: the key notice ends the request, where an unissued token
        // would be refused and retried without end.
        if (accessToken == null) {
          Notifier.showMessage(null, Messages.API_KEY_WRONG_MESSAGE, true);
          return Messages.API_KEY_WRONG_MESSAGE;
        }
        // Cached only after the null check, so a refused key never leaves a null token in Globals.
        globals.setAccessToken(accessToken);
      } catch (IOException e) {
        // Catches both network failures and a reply body that Jackson cannot read as an
        // AuthResponse; either way nothing is cached.
        Notifier.showMessage(null, "Error: " + e.getMessage() + "\n" + userKey, false);
      } finally {
        try {
          // Runs on every path, including the early return of the key message.
          httpClient.close();
        } catch (IOException e) {
          Notifier.showMessage(null, "Error: " + e.getMessage() + "\n" + userKey, false);
        }
      }
    }
    // Either the cached token, the newly issued one, or an empty string after a failed auth call.
    return accessToken;
  }

  /**
   * request with GET protocol
   *
   * @param url
   * @return String type Body
   */
  public static String sendGetRequest(String url) {
    HttpGet httpGet = new HttpGet(url);
    String resMsg = "";

    // Only a token taken from the cache may have expired, so only then is a -1002 answer retried
    // with a fresh one; a fresh token that is refused ends the request.
    boolean tokenCached = !Globals.getInstance().getAccessToken().isEmpty();
    // Read after tokenCached is computed, because this call fills the cache; read in the other
    // order, tokenCached would be true even for a token just issued.
    String accessToken = getAccessToken();
    // API Key가 없거나 등록되지 않은 Key 시 메시지 출력 후 요청x
    if (Objects.equals(accessToken, "`API Key`가 없거나 등록되지 않은 Key 입니다.\nCorus > Config 탭에서 `API Key`를 확인하시기 바랍니다.")) {
      return "`API Key`가 없거나 등록되지 않은 Key 입니다.\nCorus > Config 탭에서 `API Key`를 확인하시기 바랍니다.";
    }
    CloseableHttpClient httpClient = HttpClients.createDefault();
    // The header value is "bearer " followed by the token, e.g. "bearer abc123".
    httpGet.setHeader("Authorization", "bearer " + accessToken);
    httpGet.setHeader("Content-Type", "application/json");
    httpGet.setHeader("Client-Type", "jetbrains");
    httpGet.setHeader("Device-Info", Configs.getInstance().getDeviceInfo().toString());

    if (!PROD_MODE) {
      String headers = "[Authorization]: bearer " + accessToken + "\n"
              + "[Client-Type]: jetbrains" + "\n"
              + "[Device-Info]: " + Configs.getInstance().getDeviceInfo().toString();
      Notifier.showMessage(null, headers, false);
    }
    try {
      // check response time
      LocalDateTime startTime = LocalDateTime.now();
      // Only status 500 gets special handling; every other status, 4xx included, has its body
      // returned as it is.
      CloseableHttpResponse response = httpClient.execute(httpGet);
      LocalDateTime endTime = LocalDateTime.now();
      Duration duration = Duration.between(startTime, endTime);

      if (!PROD_MODE) {
        Notifier.showMessage(null, "Response time: " + duration.toMillis() + "ms, \n" + response.toString(), false);
      }

      // retry request for access token error.
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
        // The body is read once into a string because it is needed both for parsing and as the
        // returned text.
        String responseBody = EntityUtils.toString(response.getEntity());
        try {
          ObjectMapper objectMapper = new ObjectMapper();
          // Invalid JSON throws here. The catch below rethrows it as an IOException whose message
          // is the body, and the outer catch stores that message, so a non-JSON 500 body is still
          // returned.
          JsonNode rootNode = objectMapper.readTree(responseBody);
          // A JSON body without a "code" field reads as code 0 and is returned as it is.
          int code = rootNode.path("code").asInt();

          // Clearing the token makes the recursive call fetch a fresh one; that call has no
          // cached token, so it is not retried again.
          if (code == Codes.TOKEN_EXPIRED && tokenCached) { // -1002 = access token 관련 error code
            // The return inside try still runs the finally block, which closes this attempt's
            // client. A close failure there changes resMsg but not the retried result that is
            // returned.
            Globals globals = Globals.getInstance();
            globals.setAccessToken("");
            // Make new access token & Request again
            return sendGetRequest(url);
          } else {
            // Reached for any other code, or for -1002 on a token just issued. For example,
            // {"code":-1002} on a fresh token returns that JSON body to the caller.
            resMsg = responseBody;
          }
        } catch (JsonProcessingException e) {
          throw new IOException(responseBody);
        }
      } else {
        HttpEntity responseEntity = response.getEntity();
        resMsg = EntityUtils.toString(responseEntity);
      }
    } catch (IOException e) {
      // Callers receive the exception text as if it were a body. The async wrappers then fail to
      // parse it and mark the response as ERROR.
      resMsg = e.getMessage();
    } finally {
      try {
        httpClient.close();
      } catch (IOException e) {
        // A close failure is appended on a new line, e.g. "body" becomes "body\nConnection reset".
        resMsg = "%s\n%s".formatted(resMsg, e.getMessage());
      }
    }
    // Never null: it starts as "" and is set from a body or an exception message.
    return resMsg;
  }


  /**
   * request with POST protocol
   *
   * @param url
   * @param body
   * @return String type Body
   */
  public static String sendPostRequest(String url, String body) {
    // Follows the same steps as sendGetRequest; only the method and the JSON body differ.
    HttpPost httpPost = new HttpPost(url);

    // Same token handling as sendGetRequest: an empty cache triggers auth, the sentinel text
    // aborts the request, and only a cached token is retried after -1002.
    boolean tokenCached = !Globals.getInstance().getAccessToken().isEmpty();
    String accessToken = getAccessToken();
    // API Key가 없거나 등록되지 않은 Key 시 메시지 출력 후 요청x
    if (Objects.equals(accessToken, "`API Key`가 없거나 등록되지 않은 Key 입니다.\nCorus > Config 탭에서 `API Key`를 확인하시기 바랍니다.")) {
      return "`API Key`가 없거나 등록되지 않은 Key 입니다.\nCorus > Config 탭에서 `API Key`를 확인하시기 바랍니다.";
    }
    CloseableHttpClient httpClient = HttpClients.createDefault();
    httpPost.setHeader("Authorization", "bearer " + accessToken);
    httpPost.setHeader("Content-Type", "application/json");
    httpPost.setHeader("Client-Type", "jetbrains");
    httpPost.setHeader("Device-Info", Configs.getInstance().getDeviceInfo().toString());

    if (!PROD_MODE) {
      String headers = "[Authorization]: bearer " + accessToken + "\n"
              + "[Client-Type]: jetbrains" + "\n"
              + "[Device-Info]: " + Configs.getInstance().getDeviceInfo().toString();
      Notifier.showMessage(null, headers, false);
    }

    // Built only after the key check, so an aborted request never builds a body. APPLICATION_JSON
    // sends it as UTF-8.
    HttpEntity requestEntity = new StringEntity(body, ContentType.APPLICATION_JSON);
    httpPost.setEntity(requestEntity);
    String resMsg = "";

    try {
      // check response time
      LocalDateTime startTime = LocalDateTime.now();
      CloseableHttpResponse response = httpClient.execute(httpPost);
      LocalDateTime endTime = LocalDateTime.now();
      Duration duration = Duration.between(startTime, endTime);

      if (!PROD_MODE) {
        Notifier.showMessage(null, "Response time: " + duration.toMillis() + "ms, \n" + response.toString(), false);
      }

      // retry request for access token error.
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
        // The body is read once into a string so it can be both parsed and returned.
        String responseBody = EntityUtils.toString(response.getEntity());
        try {
          ObjectMapper objectMapper = new ObjectMapper();
          JsonNode rootNode = objectMapper.readTree(responseBody);
          int code = rootNode.path("code").asInt();

          if (code == Codes.TOKEN_EXPIRED && tokenCached) { // -1002 = access token 관련 error code
            Globals globals = Globals.getInstance();
            globals.setAccessToken("");
            // Make new access token & Request again
            return sendPostRequest(url, body);
          } else {
            // Any 500 that is not a retryable token error returns its JSON body as the result.
            resMsg = responseBody;
          }
        } catch (JsonProcessingException e) {
          // Routes a non-JSON body through the outer catch, which returns it as the message text.
          throw new IOException(responseBody);
        }
      } else {
        HttpEntity responseEntity = response.getEntity();
        resMsg = EntityUtils.toString(responseEntity);
      }

    } catch (IOException e) {
      // The exception message stands in for the body, and the parse in the async wrappers then
      // marks it as an error.
      resMsg = e.getMessage();
    } finally {
      try {
        httpClient.close();
      } catch (IOException e) {
        // Keeps whatever was already received and adds the close error after a newline.
        resMsg = "%s\n%s".formatted(resMsg, e.getMessage());
      }
    }
    // Callers cannot tell a server body from an error text by the return type alone; only parsing
    // distinguishes them.
    return resMsg;
  }

}
