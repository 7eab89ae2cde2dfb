/*
 * Starts the copy tool from the command line. It builds a Configuration from the Hadoop site files
 * found in HADOOP_CONF_DIR, or in /etc/hadoop/conf when that variable is unset, and applies
 * log4j.properties from the same directory. It then runs JindoDistCp through ToolRunner with the
 * raw arguments and exits with its return code.
 */
package shade.com.aliyun.emr.jindo.distcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.PropertyConfigurator;

public class Main {

    private static final Log log = LogFactory.getLog(JindoDistCp.class);

    private static final String[] HADOOP_CONF_FILES = new String[]{
            "core-site.xml",
            "hdfs-site.xml",
            "yarn-site.xml",
            "mapred-site.xml"
    };
    private static final String HADOOP_CONF_DIR = "HADOOP_CONF_DIR";

    public static void main(String[] args) throws Exception {
        String argsText = "";
        // Arguments are joined with a trailing space only for the log line; args itself goes to
        // ToolRunner unchanged.
        if (args != null && args.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String s : args) {
                sb.append(s).append(" ");
            }
            argsText = sb.toString();
        }
        log.info("Running with args: " + argsText);
        Configuration conf = loadConfiguration();
        int exitCode = ToolRunner.run(conf, new JindoDistCp(), args);
        System.exit(exitCode);
    }

    private static Configuration loadConfiguration() {
        Configuration conf = new Configuration();

        String hadoopConfDir = System.getenv(HADOOP_CONF_DIR);
        hadoopConfDir = hadoopConfDir == null ? "/etc/hadoop/conf" : hadoopConfDir;
        File dir = new File(hadoopConfDir).getAbsoluteFile();
        // If the directory is missing, the default Configuration is used and logging is left as it
        // was.
        if (dir.exists()) {
            for (String file : HADOOP_CONF_FILES) {
                File f = new File(dir, file);
                // Site files are added in the listed order and missing ones are skipped; for a key
                // set in several files, later resources override earlier ones unless it is marked
                // final.
                if (f.exists()) {
                    conf.addResource(new Path(f.getAbsolutePath()));
                }
            }

            Properties props = new Properties();
            // A missing or unreadable log4j.properties is printed and ignored; the site files
            // already added stay in place.
            try (FileInputStream in = new FileInputStream(new File(dir, "log4j.properties"))) {
                props.load(in);
                PropertyConfigurator.configure(props);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return conf;
    }
}
