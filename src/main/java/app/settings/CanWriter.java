/*
 * Passes raw CAN bytes unchanged to McuClient's sendRawData on channel 6.
 */
package app.settings;

public class CanWriter {
	private static final int CAN = 6;

	public boolean write(byte[] bytes) {
		return McuClient.getInstance().sendRawData(CAN, bytes);
	}
}
