/*
 * Plain record of one system mount point: its path and whether it is read-write.
 */
package org.syvitix.szzdogate.Bean;

public class BeanSystemMountPath {
    public String path;              //系统挂载路径
    public boolean isRwState;        //是否可读写，true:可读写
}
