/*
 * Runs shell commands through CommandUtils, optionally as root, to find the /system mount, switch
 * it between rw and ro, copy files with a chmod, and reboot. addMediaRwGroup works in a fixed
 * order: remount rw, copy platform.xml to the cache, insert a media_rw group into the
 * WRITE_EXTERNAL_STORAGE permission, copy it back, and remount ro. Every return path from that
 * point remounts ro. The detected mount is stored in MainActivity.mountPath for other code to
 * read.
 */
package unnamed;

import java.io.File;
import java.util.List;

import org.syvitix.szzdogate.Activity.MainActivity;
import org.syvitix.szzdogate.Bean.BeanSystemMountPath;
import org.syvitix.szzdogate.Bean.CommandResult;
import org.syvitix.szzdogate.MyApp;

public class SystemRemounter {

	/**
	 * With isRoot the command carries -p.
	 */
	public static void reboot(boolean isRoot) {
		CommandUtils.execute(isRoot ? "reboot -p" : "reboot", true, false);
	}

	public static BeanSystemMountPath getSystemMountPath(boolean isRoot) {

    	// A non-zero exit or blank output yields null.
    	CommandResult result = CommandUtils.execute("mount | grep '/system'", isRoot);

    	if (result.result != 0) {
    		return null;
    	}
    	if (result.successMsg.trim().isEmpty()) {
    		return null;
    	}

    	String[] lines = result.successMsg.split("\n");

    	for (String line : lines) {

    		// Only lines where "/system" does not start the line count. From "/dev/block/x /system
    		// ext4 rw,relatime" the path is "/dev/block/x" and isRwState is true because "rw"
    		// appears.
    		if (line.indexOf("/system") > 0) {

    			BeanSystemMountPath path = new BeanSystemMountPath();

    			path.path = line.substring(0, line.indexOf("/system")).trim();
    			path.isRwState = line.indexOf("rw") > 0;

    			return path;
    		}
    	}

    	return null;
    }

    public static boolean remountSystem(boolean isReadWrite, boolean isRoot) {
    	CommandResult result;

    	// Re-reads the mount on every call, so the shared state reflects the latest query.
    	MainActivity.mountPath = getSystemMountPath(isRoot);

    	if (MainActivity.mountPath == null) return false;
    	// Already in the requested mode counts as success without running a command.
    	if (MainActivity.mountPath.isRwState == isReadWrite) return true;

    	String mode;

    	if (isReadWrite) {
    		mode = "rw";
		} else {
			mode = "ro";
		}

    	// With a known device the command is "mount -o remount,rw <device> /system"; otherwise the
    	// device is left out.
    	if (!MainActivity.mountPath.path.isEmpty()) {
    		result = CommandUtils.execute("mount -o remount," + mode + " " + MainActivity.mountPath.path + " /system", isRoot, false);
		} else {
    		result = CommandUtils.execute("mount -o remount," + mode + " /system", isRoot, false);
		}

    	if (result.result != 0) {
    		return false;
    	}
    	
    	return true;
    }

    public static boolean copyFileWithMode(int mode, String src, String dest, boolean isRoot) {
        
        CommandResult result;
        
        // 复制命令
        String[] commands = new String[2];
        // Copies with cat, then applies a chmod: mode 0 gives 666, 1 gives 644, 2 gives 766, and
        // any other mode leaves the second command null.
        commands[0] = "cat " + src + " > " + dest;
        
        // 模式权限
        switch (mode) {
        
    	case 0:
    		commands[1] = "chmod 666 " + dest;
            break;
            
    	case 1:
    		commands[1] = "chmod 644 " + dest;
            break;
        
    	case 2:
    		commands[1] = "chmod 766 " + dest;
            break;
            
    	default:
    		break;
        }
        
        result = CommandUtils.execute(commands, isRoot, false);
        
        if (result.result != 0) {
        	return false;
        }
        
        return true;
    }

	// 修改文件 /system/etc/permissions/platform.xml 增加权限节点
    public static CommandResult addMediaRwGroup(boolean isRoot) {

    	// Result codes: 0 means the group is already present, 1 written, 2 copy-out failed, 3
    	// nothing read, 4 copy-back failed.
    	String xmlPath = "/system/etc/permissions/platform.xml";

    	// 挂载rw
    	remountSystem(true, isRoot);

    	// 读取xml文件
    	String cacheCopy = MyApp.getAppContext().getCacheDir() + File.separator + "p.xml";

    	// Mode 666 on the cache copy lets the app read and rewrite it.
    	if (!copyFileWithMode(0, xmlPath, cacheCopy, isRoot)) {
    		remountSystem(false, isRoot);
    		return new CommandResult(2);
    	}

    	List<String> xmlLines = FileUtils.readLinesByPattern(cacheCopy, 2);

    	if (xmlLines.size() == 0) {
    		remountSystem(false, isRoot);
    		return new CommandResult(3);
    	}

    	StringBuilder builder = new StringBuilder();

    	//修改
    	for (int i = 0, size = xmlLines.size(); i < size; i++) {

    		String line = xmlLines.get(i);

    		// Matching lines are rewritten block by block, and all other lines are copied
    		// unchanged.
    		if (line.indexOf("android.permission.WRITE_EXTERNAL_STORAGE") > 0) { // 查找权限

    			//寻找该权限结束位置
    			int k = i + 1;
    			for (;;k++) {

    				String t = xmlLines.get(k);
    				t = t.replaceAll(" ", "");

    				if (t.equals("</permission>")) { // 找到结束位置

    					// 追加权限
    					for (int j = i; j <= k; j++) {
    						line = xmlLines.get(j);
    						builder.append(line);
    						builder.append("\n");

    						// 在结束标签前插入
    						if (j >= k - 1 && j != k) {
    							line = "        ";
    							line += "<group gid=\"media_rw\" />";

    							builder.append(line);
    							builder.append("\n");
    						}
    					}

    					break;
    				}

    				// An existing media_rw line inside the block returns 0 without writing
    				// anything.
    				if (t.equals("<group gid=\"media_rw\" />".replaceAll(" ", ""))) { // 已经有了，直接跳出

    					remountSystem(false, isRoot);
    					return new CommandResult(0);
    				}

    			}

    			// Resumes after the closing tag so the block is not copied twice.
    			i = k;
    		} else {
    			builder.append(line);
    			builder.append("\n");
    		}
    	}

    	// 写入文件
    	FileUtils.writeBytes(cacheCopy, builder.toString().getBytes(), false);

    	// 重新复制回去
    	boolean isCopySuccess = SystemRemounter.copyFileWithMode(1, cacheCopy, xmlPath, isRoot);

    	// 挂载ro
    	remountSystem(false, isRoot);

    	return new CommandResult( isCopySuccess ? 1 : 4);
    }
    
    /**
     * An interrupt ends the wait early and is swallowed.
     */
    public static void sleep(long interval) {
    	
    	try {
    		Thread.sleep(interval);
    	} catch (InterruptedException ignored) {
    	}
    	
    }
    
}
