/*
 * Declares an empty public class with no fields or methods.
 */
package shade.com.aliyun.emr.fs.internal;

public class UriHandler {

}
