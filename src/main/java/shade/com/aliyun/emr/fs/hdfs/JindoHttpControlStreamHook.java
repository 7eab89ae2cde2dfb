/*
 * Before each read or write, sends an HTTP POST to a configured control server. It repeats the
 * POST until the server returns the expected status code or the retry limit runs out. The body
 * holds one form field made of '0' characters, scaled down from the requested size by factor.
 * setConf must run before any request because it sets the server URL; until then the public fields
 * keep their defaults. One HttpClient is created per hook instance, shared by all requests, and
 * released by close.
 */
package shade.com.aliyun.emr.fs.hdfs;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StopWatch;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JindoHttpControlStreamHook implements JindoHdfsStreamHook {
  public static final Logger LOG = LoggerFactory.getLogger(JindoHttpControlStreamHook.class);

  public static final String HTTP_SERVER_KEY = "fs.hdfs.cache.hook.http.server";

  public static final String HTTP_FACTOR_KEY = "fs.hdfs.cache.hook.http.factor";
  public static final int    HTTP_FACTOR_DEFAULT = 100;
  public static final String HTTP_RETRIES_KEY = "fs.hdfs.cache.hook.http.retries";
  public static final int    HTTP_RETRIES_DEFAULT = 10;
  public static final String HTTP_EXPECT_RESULT_KEY = "fs.hdfs.cache.hook.http.expect-result";
  public static final int    HTTP_EXPECT_RESULT_DEFAULT = 200;

  public static final String HTTP_LOG_KEY = "fs.hdfs.cache.hook.http.log";
  public static final boolean HTTP_LOG_DEFAULT = true;

  /**
   * setConf replaces this with conf.get, which returns null when the server key is unset.
   */
  public String httpControlServer = "";
  public int factor = HTTP_FACTOR_DEFAULT;
  public int retries = HTTP_RETRIES_DEFAULT;
  public int expect_result = HTTP_EXPECT_RESULT_DEFAULT;
  public boolean logged = true;

  Configuration conf;

  /**
   * Created with the instance and reused for every attempt until close.
   */
  HttpClient client = HttpClients.createDefault();

  public JindoHttpControlStreamHook() {
  }

  @Override
  public void doBeforeRead(HdfsFileContext context, long requestSize) throws IOException {
    // Reads and writes go through the same request path, which blocks until the retry loop ends.
    request(context, requestSize);
  }

  @Override
  public void doBeforeWrite(HdfsFileContext context, long requestSize) throws IOException {
    request(context, requestSize);
  }

  @Override
  public void close() {
    // The HttpClient interface does not extend Closeable, so the client is closed only when its
    // runtime class implements it.
    if (client instanceof Closeable) {
      CacheUtils.closeQuietly((Closeable) client);
    }
  }

  private String generatePostData(long bufferSize) {
    // Integer division truncates. With a factor of 100, 1,048,576 bytes gives 10,485 zeros, and
    // any size below the factor gives an empty string. A factor of 0 throws ArithmeticException.
    int dataSize = (int) (bufferSize / factor);
    return StringUtils.repeat("0", dataSize);
  }


  private void request(HdfsFileContext context, long requestSize) throws IOException{
    int currentRetried = 0;
    int returnCode = -1;
    // The loop stops once the status matches expect_result or after retries attempts. With the
    // defaults, a server that keeps answering 503 gets 10 POSTs, and the method then returns
    // without an error. If retries is 0 or less, nothing is sent.
    while ((currentRetried < retries) && (returnCode != expect_result)) {
      HttpPost httpPost = new HttpPost(httpControlServer);
      httpPost.setHeader("Content-Type", "Application/EMR");
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      String value = generatePostData(requestSize);
      params.add(new BasicNameValuePair("sample", value));
      httpPost.setEntity(new UrlEncodedFormEntity(params));
      StopWatch stopWatch = new StopWatch().start();
      HttpResponse response = client.execute(httpPost);
      // The timing covers execute only, not reading the body below.
      long costTime = stopWatch.stop().now(TimeUnit.MILLISECONDS);
      returnCode = response.getStatusLine().getStatusCode();
      // Reading the entity consumes the response body, which frees the connection for the next
      // attempt.
      String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");

      if (logged) {
        LOG.info("Took {}ms to request remote stream:{}, " +
                          "request_size:{}/{}, retried:{}, return_code:{}\uff0cresponse:{}",
                costTime, context.pathKey,
                requestSize, factor,
                currentRetried, returnCode, responseStr);
      }
      currentRetried++;

    }
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
    // conf.get returns null when the key is missing.
    httpControlServer = conf.get(HTTP_SERVER_KEY);
    factor = conf.getInt(HTTP_FACTOR_KEY, HTTP_FACTOR_DEFAULT);
    retries = conf.getInt(HTTP_RETRIES_KEY, HTTP_RETRIES_DEFAULT);
    expect_result = conf.getInt(HTTP_EXPECT_RESULT_KEY, HTTP_EXPECT_RESULT_DEFAULT);
    logged = conf.getBoolean(HTTP_LOG_KEY, HTTP_LOG_DEFAULT);
  }

  @Override
  public Configuration getConf() {
    return conf;
  }
}
