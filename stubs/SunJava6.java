/*
 * Stand-in for Sun's Java 1.6 runtime, which the installer's own checks require and which can't
 * be had here. Run as a single-file program on the class path of the installer, it reports
 * java.version 1.6.0_45 and java.vendor "Sun Microsystems Inc." and then calls the main method of
 * the class named as its first argument with the arguments that follow.
 */
import java.util.Arrays;

public class SunJava6 {
	public static void main(String[] args) throws Exception {
		// Only properties change, not the running JVM.
		System.setProperty("java.version", "1.6.0_45"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("java.vendor", "Sun Microsystems Inc."); //$NON-NLS-1$ //$NON-NLS-2$
		Class.forName(args[0]).getMethod("main", String[].class) //$NON-NLS-1$
				.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
