import java.util.Random;

// Fixed point in percent: 100 stands for 1.
public final class FixedMath {
	private static Random random = new Random();

	// a / b as a percentage.
	public static final int div(int a, int b) {
		return a * 100 / b;
	}

	// p percent of a.
	public static final int mul(int a, int p) {
		return a * p / 100;
	}

	// A whole number from 0 to n, both included.
	public static final int random(int n) {
		return random.nextInt(n + 1);
	}

	public static final long toFixed(int value) {
		return value * 100L;
	}

	public static final int fromFixed(long value) {
		return (int) (value / 100);
	}
}
