// Stands for the Alipay payment client, which cannot be had; it answers unpaid unless a test's own call to setPaid(true) says otherwise.
package alipay;

public class PayStandIn {

	private static boolean paid = false;
	private static int count = 0;

	/** A paid trade: its number (new for every payment) and Alipay's result code. */
	public static class Result {
		public String tradeNo;
		public String tradeCode;
	}

	/** Alipay's result code for a payment that went through. */
	public static final String PAID = "9000";

	/** Called only by tests. */
	public static void setPaid(boolean p) {
		paid = p;
	}

	/** Returns null when unpaid. */
	public static synchronized Result pay(String subject, int price) {
		if (!paid) {
			return null;
		}
		Result result = new Result();
		result.tradeNo = System.currentTimeMillis() + "_" + (++count);
		result.tradeCode = PAID;
		return result;
	}
}
