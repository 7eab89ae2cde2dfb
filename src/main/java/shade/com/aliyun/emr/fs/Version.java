/*
 * Holds the release string and build metadata strings and prints them from main. getAgentVersion
 * joins "EMR", the release and the short commit id with slashes, giving "EMR/2.7.4/" followed by
 * build_number_short.
 */
package shade.com.aliyun.emr.fs;

public final class Version {
    public static final String smartdata_version = "2.7.4";

    protected static final String build_number = "${git.commit.id}";
    protected static final String build_user = "${git.build.user.name}";
    protected static final String build_time = "${git.build.time}";
    protected static final String build_number_short = "${git.commit.id.abbrev}";

    public static final String getAgentVersion() {
        return "EMR" + "/" + smartdata_version + "/" + build_number_short;
    }

    public static void main(String[] args) {
        System.out.println("EMR-SmartData " + smartdata_version);
        System.out.println("Subversion " + build_number);
        System.out.println("Compiled by " + build_user + " on " + build_time);
        System.out.println("User-Agent is " + getAgentVersion());
    }
}
