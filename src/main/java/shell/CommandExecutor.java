/*
 * Runs commands through one sh process and captures its output. Each command is written to stdin
 * as a line, followed by exit. stderr is merged into stdout and read to the end before waitFor. It
 * then pulls the ping reply size and round-trip time from the text. execute blocks its caller
 * until the shell exits.
 */
package shell;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 在shell中执行命令, 返回 status(退出码), msg(输出), 以及ping输出中的
 * datasize(回复字节数) 和 responsetime(毫秒), 输出中没有时为0
 */
public final class CommandExecutor {

	public static Map<String, String> execute(String[] commands) throws Exception {
		Process process = new ProcessBuilder("sh").redirectErrorStream(true).start();
		OutputStream stdin = process.getOutputStream();
		for (String command : commands) {
			stdin.write((command + "\n").getBytes("UTF-8"));
		}
		stdin.write("exit\n".getBytes("UTF-8"));
		// Closing stdin after exit lets the shell see end of input and finish.
		stdin.close();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// Draining output before waitFor keeps a full pipe from stalling the process.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		int status = process.waitFor();
		String msg = out.toString("UTF-8");
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", String.valueOf(status));
		map.put("msg", msg);
		// Only the first match counts: "64 bytes from host: icmp_seq=1 time=12.7 ms" gives
		// datasize 64 and responsetime 12, since the int cast drops the fraction.
		map.put("datasize", find(msg, "(\\d+) bytes from", "0"));
		map.put("responsetime", String.valueOf((int) Double.parseDouble(find(msg, "time=([\\d.]+)", "0"))));
		return map;
	}

	private static String find(String text, String regex, String def) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : def;
	}
}
