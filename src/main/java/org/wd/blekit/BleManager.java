package org.wd.blekit;

/**
 * <p>
 * 简单的蓝牙管理，使用步骤
 * <ol>
 *     <li>
 *         在 Application.onCreate 中调用 BleContext.setContext(this)
 *     </li>
 *     <li>
 *         开启扫描<br />
 *         在需要扫描的地方：<br />
 *             1. 通过 BleManager.getScanner() 取得 BleScanner 对象<br />
 *             2. 调用 BleScanner.setListener()<br />
 *             3. 调用 BleScanner.Scan()，超过一定时间后，扫描将自动停止<br />
 *             4. 在扫描回调方法中处理扫描到的设备<br />
 *     </li>
 *     <li>
 *         连接设备<br />
 *         1. 通过 BleManager.getClient() 取得 BleClient 对象<br />
 *         2. 调用 BleClient.setMacAddress() 设置 MAC 地址<br />
 *         3. 调用 BleClient.setListener() 设置连接状态回调<br />
 *         4. 调用 BleClient.connect()<br />
 *     </li>
 *     <li>
 *         6. ble.getClient().hasMacAddress() 是否有合理的 mac 地址<br />
 *         7. ble.getClient().isDisconnected() 是否连接断开<br />
 *         8. ble.getClient().disconnect() 手动断开<br />
 *         9. ble.getClient().reconnect() 重新连接<br />
 *     </li>
 *     <li>
 *         ble.getClient().read()
 *     </li>
 *     <li>
 *         ble.getClient().write()
 *     </li>
 *     <li>
 *         ble.getClient().notify()
 *     </li>
 * </ol>
 * </p>
 */
public class BleManager {
    /**
     * Each getter creates one shared instance on first use. The BleClient and BleState
     * constructors are protected, so code outside the package, other than subclasses, must obtain
     * instances through these getters.
     */
    private static volatile BleScanner scanner = null;
    private static volatile BleClient client = null;
    private static volatile BleState state = null;

    public static BleScanner getScanner() {
        if (scanner == null) {
            synchronized (BleManager.class) {
                if (scanner == null) {
                    scanner = new BleScanner();
                }
            }
        }
        return scanner;
    }

    public static BleClient getClient() {
        if (client == null) {
            synchronized (BleManager.class) {
                if (client == null) {
                    client = new BleClient();
                }
            }
        }
        return client;
    }

    /**
     * BleState reads the default adapter in its constructor, so the adapter seen on the first call
     * is kept for good.
     */
    public static BleState getState() {
        if (state == null) {
            synchronized (BleManager.class) {
                if (state == null) {
                    state = new BleState();
                }
            }
        }
        return state;
    }
}
