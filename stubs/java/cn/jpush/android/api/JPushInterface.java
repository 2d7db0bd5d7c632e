// Stands in for JPush's JPushInterface (push service): its own names of the broadcasts and extras that the push service hands to the app's receiver.
package cn.jpush.android.api;

public final class JPushInterface {
	private static final String PREFIX = JPushInterface.class.getName() + ".";

	public static final String ACTION_REGISTRATION_ID = PREFIX + "ACTION_REGISTRATION_ID";
	public static final String ACTION_MESSAGE_RECEIVED = PREFIX + "ACTION_MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = PREFIX + "ACTION_NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = PREFIX + "ACTION_NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = PREFIX + "ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = PREFIX + "ACTION_CONNECTION_CHANGE";

	public static final String EXTRA_REGISTRATION_ID = PREFIX + "EXTRA_REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = PREFIX + "EXTRA_MESSAGE";
	public static final String EXTRA_EXTRA = PREFIX + "EXTRA_EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = PREFIX + "EXTRA_NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = PREFIX + "EXTRA_CONNECTION_CHANGE";

	private JPushInterface() {
	}
}
