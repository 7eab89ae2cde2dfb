/*
 * Enumerates the kinds of work a tasklet may do, from CPU work and local disk I/O to reads and
 * writes over inter-network and remote network, each paired with a display name and a description.
 */
package shade.com.aliyun.emr.task;

public enum TaskletType {
  CPU_INTENSIVE("CPU intensive",               "CPU intensive"),
  DISK_READ("Disk read",               "Read from local disk"),
  DISK_WRITE("Disk write",              "Write to local disk"),
  INTER_NETWORK_READ("Inter-network read",   "Read from inter-network"),
  INTER_NETWORK_WRITE("Inter-network write",  "Write to inter-network"),
  REMOTE_NETWORK_READ("Remote-network read",  "Read from remote network"),
  REMOTE_NETWORK_WRITE("Remote-network write", "Write to remote network");

  private String name;
  private String desc;

  TaskletType(String name, String desc) {
    this.name = name;
    this.desc = desc;
  }
}
