package shade.com.aliyun.emr.compatibility;

/**
 * Hadoop's StopWatch under the name the callers import; start and stop return this type so calls
 * can be chained.
 */
public class StopWatch extends org.apache.hadoop.util.StopWatch {

  @Override
  public StopWatch start() {
    // Both start and stop defer to super, so Hadoop's own state checks still apply.
    super.start();
    return this;
  }

  @Override
  public StopWatch stop() {
    super.stop();
    return this;
  }
}
