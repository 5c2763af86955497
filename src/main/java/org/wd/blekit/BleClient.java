/*
 * Manages one BLE link to a single MAC address through the shared library client, tracking its own
 * status and reporting changes to a BleConnectListener. connect() sets keep and calls doConnect,
 * which moves status to Connecting. A failed response resets status to Disconnected. The
 * per-address status listener alone moves status to Connected, and on a dropped link it reconnects
 * if keep is set or else finishes the disconnect. disconnect() clears keep and moves status
 * through Disconnecting to Disconnected. Library callbacks change status outside the instance lock
 * held by connect, disconnect and reconnect, hence the volatile field.
 */
package org.wd.blekit;

import android.os.Looper;
import android.text.TextUtils;

import com.inuker.bluetooth.library.Code;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleReadRssiResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.UUID;

public class BleClient {
    private String macAddress = "";
    /**
     * Set by connect(), cleared by a failed connect() and by disconnect(). While it is true, a
     * drop reported by the status listener starts a new attempt instead of ending in
     * finishDisconnect.
     */
    private boolean keep = false; // 是否保持连接

    /**
     * Status moves to Connecting in beginConnecting and to Connected only on status-listener code
     * 16. It moves to Disconnecting in beginDisconnecting, and back to Disconnected on a failed
     * response, in finishDisconnect or before an automatic retry.
     */
    private static enum BleStatus {
        Disconnected,
        Disconnecting,
        Connecting,
        Connected,
    }

    private volatile BleStatus status = BleStatus.Disconnected; // 连接蓝牙状态

    private BleConnectListener listener           = null; // 连接状态监听
    private BleConnectStatusListener connectStatusListener = null; // 连接状态
    /**
     * Kept so the listener can still be unregistered from its own address after macAddress has
     * changed.
     */
    private String                   registeredMacAddress  = ""; // 注册了连接状态的macAddress

    protected BleClient() {
    }

    /**
     * 设置蓝牙 MAC 地址
     *
     * @param mac 地址
     * @return 是否修改成功（不合理的地址返回失败）
     */
    public boolean setMacAddress(String mac) {
        // An address counts as valid only when the platform adapter can build a device from it. On
        // a device with no Bluetooth adapter every address is refused and the previous address
        // stays.
        if (!BleUtils.validBleDeviceAddress(mac)) {
            return false;
        }

        // 之前已有请求的macAddress
        if (!TextUtils.isEmpty(macAddress) && !macAddress.equals(mac)) {
            // Switching to a different address drops the old link first, which also clears keep.
            // Setting the same address again leaves the connection alone.
            disconnect();
        }
        macAddress = mac;
        return true;
    }

    /**
     * 获取蓝牙 MAC 地址
     *
     * @return 蓝牙 MAC 地址
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * 是否有合理的 MAC 地址
     *
     * @return 是否有合理的 MAC 地址
     */
    public boolean hasMacAddress() {
        return BleUtils.validBleDeviceAddress(macAddress);
    }

    /**
     * 是否保持连接
     *
     * @return 是否保持连接
     */
    public boolean isKeep() {
        return keep;
    }

    /**
     * 设置连接状态监听
     *
     * @param listener 监听
     */
    public void setListener(BleConnectListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false only when an attempt is already in progress, so overlapping calls start one
     * request. This is the only place onConnecting fires.
     */
    private boolean beginConnecting() {
        if (status == BleStatus.Connecting) {
            return false;
        } else {
            status = BleStatus.Connecting;
            if (listener != null) {
                listener.onConnecting();
            }
            return true;
        }
    }

    /**
     * 开启连接
     *
     * @return 异步请求是否成功 true: 成功 / false: 失败（没有MAC地址）
     */
    synchronized public boolean connect() {
        if (!hasMacAddress()) {
            keep = false;
            return false;
        }

        // keep is set before connecting so that a later drop reported by the status listener
        // restarts doConnect rather than finishing the disconnect.
        keep = true;

        // Registration happens only when the calling thread has a Looper. true is returned even
        // when doConnect starts nothing because a link is already up or being made.
        registerStatusListener();
        doConnect();
        return true;
    }

    /**
     * 开启连接
     *
     * @param macAddress 连接蓝牙 macAddress
     * @return 异步请求是否成功 true: 成功 / false: 失败（没有MAC地址）
     */
    synchronized public boolean connect(String macAddress) {
        if (setMacAddress(macAddress)) {
            // connect() will run on a fresh thread without a Looper, where its own
            // registerStatusListener call returns at once, so the listener is registered here on
            // the caller's thread.
            registerStatusListener();

            // The thread connects only if status is Disconnected, not while a link is up, being
            // made or being closed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isDisconnected()) {
                        connect();
                    }
                }
            }).start();
            // true means the address was accepted and the attempt handed to the thread, not that a
            // link exists.
            return true;
        }
        return false;
    }

    private void doConnect() {
        // Nothing is requested when already Connected or Connecting. Connecting is set before the
        // library call, so a second call made before the response arrives is skipped.
        if (!isConnected() && beginConnecting()) {
            // Up to 10 connect retries with a 10 s timeout each, and up to 3 service discovery
            // retries with 5 s timeouts.
            BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(10)
                .setConnectTimeout(10 * 1000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(5 * 1000)
                .build();
            BleContext.getBluetoothClient().connect(macAddress, options, new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {
                    // On success status changes only through the status listener. Any non-zero
                    // code reports failure and moves status back to Disconnected, so a later
                    // connect can start a new attempt.
                    switch (code) {
                        case 0: // 请求成功
                            if (listener != null) {
                                listener.onResponseSuccess(data);
                            }
                            break;
                        case -1:
                        case -2:
                        default:
                            status = BleStatus.Disconnected;
                            if (listener != null) {
                                listener.onResponseFailed();
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Mirrors beginConnecting: returns false only while a disconnect is already under way, so
     * onDisconnecting fires once per disconnect.
     */
    private boolean beginDisconnecting() {
        if (status == BleStatus.Disconnecting) {
            return false;
        } else {
            status = BleStatus.Disconnecting;
            if (listener != null) {
                listener.onDisconnecting();
            }
            return true;
        }
    }

    /**
     * 手动断开，不再保持连接
     */
    synchronized public void disconnect() {
        // keep is cleared even when already disconnected, which ends automatic reconnection in
        // every case.
        keep = false;
        if (!isDisconnected() && beginDisconnecting()) {

            // While macAddress still equals the registered address, this leaves the status
            // listener in place. It is removed only when the address is empty or has changed.
            unregisterStatusListener();

            if (!TextUtils.isEmpty(macAddress)) {
                BleContext.getBluetoothClient().disconnect(macAddress);
            }

            // Status becomes Disconnected right after the library call, without waiting for the
            // link event. A later code 32 from the status listener then finds Disconnected and is
            // ignored.
            finishDisconnect();
        }
    }

    /**
     * onDisconnected fires only when status was not already Disconnected, so repeated calls report
     * once. Status is written afterwards so the check sees the old value.
     */
    private void finishDisconnect() {
        if (listener != null) {
            if (!isDisconnected()) {
                listener.onDisconnected();
            }
        }

        status = BleStatus.Disconnected;
    }

    /**
     * True from reconnect() until its thread ends. reconnect() calls made during that time are
     * ignored.
     */
    private volatile boolean reconnecting = false;

    /**
     * The flag is checked and set under the instance lock, so two callers cannot both start a
     * thread.
     */
    synchronized public void reconnect() {
        if (reconnecting) {
            return;
        }

        reconnecting = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both calls run on this new thread, which has no Looper, so connect() registers
                // no status listener here. It relies on the one that disconnect() keeps for an
                // unchanged address.
                disconnect();

                try {
                    // connect follows 500 ms after disconnect, and still runs in finally if the
                    // sleep is interrupted.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Skipped when status is no longer Disconnected by then, for example because
                    // another caller started connecting.
                    if (isDisconnected()) {
                        connect();
                    }
                }
                reconnecting = false;
            }
        });
        thread.start();
    }

    /**
     * 蓝牙是否已连接
     *
     * @return true: 已连接
     */
    public boolean isConnected() {
        return status == BleStatus.Connected;
    }

    /**
     * 蓝牙是否已断开连接
     *
     * @return true: 已断开
     */
    public boolean isDisconnected() {
        return status == BleStatus.Disconnected;
    }

    /**
     * Returns without registering when the address is invalid, when the current thread has no
     * Looper, or when a listener is already registered for this address. Example: registered for A
     * with macAddress now B, the A listener is removed and a new one is registered for B. With
     * macAddress still A, the existing listener is kept.
     */
    private void registerStatusListener() {
       if (!hasMacAddress()) {
            return;
        }

        // 当前线程没有 Looper
        if (Looper.myLooper() == null) {
            return;
        }

        if (!unregisterStatusListener()) {
            return;
        }

        connectStatusListener = new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String mac, int connectStatus) {
                switch (connectStatus) {
                    case 16: // 已连接
                        // Repeated connect events are ignored, so onConnected fires once per link.
                        if (isConnected()) {
                            return;
                        }

                        status = BleStatus.Connected;
                        if (listener != null) {
                            listener.onConnected();
                        }
                        break;
                    case 32: // 已断开
                        if (isDisconnected()) {
                            return;
                        }

                        // Status is reset to Disconnected first because beginConnecting refuses
                        // while status is Connecting, which is the case when the link fails during
                        // an attempt.
                        if (keep) {
                            status = BleStatus.Disconnected;
                            doConnect();
                        } else {
                            finishDisconnect();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        BleContext.getBluetoothClient().registerConnectStatusListener(macAddress, connectStatusListener);
        registeredMacAddress = macAddress;
    }

    /**
     * Returns true when no listener remains afterwards. Returns false when one is kept because it
     * is registered for the current macAddress.
     */
    private boolean unregisterStatusListener() {
        if (connectStatusListener == null) {
            return true;
        }

        if (macAddress.length() == 0 || macAddress.equals(registeredMacAddress) == false) {
            BleContext.getBluetoothClient().unregisterConnectStatusListener(registeredMacAddress, connectStatusListener);
            connectStatusListener = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 读取信号强度
     */
    public void readRssi() {
        // Only successful reads reach listener.onRssi. A failed read produces no callback at all.
        BleContext.getBluetoothClient().readRssi(macAddress, new BleReadRssiResponse() {
            @Override
            public void onResponse(final int code, final Integer rssi) {
                switch (code) {
                    case 0:
                        if (listener != null) {
                            listener.onRssi(rssi);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Uses whatever macAddress is current and does not check the connection status. A non-zero
     * code is turned into text for onReadError. A null callback is allowed, and the result is then
     * dropped.
     */
    public void read(final UUID serviceUUID, final UUID characterUUID, final BleIOResponse.Read callback) {
        BleContext.getBluetoothClient().read(this.macAddress, serviceUUID, characterUUID, new BleReadResponse() {
                @Override
                public void onResponse(final int code, final byte[] data) {
                    switch (code) {
                        case 0:
                            if (callback != null) {
                                callback.onRead(data);
                            }
                            break;
                        default:
                            if (callback != null) {
                                callback.onReadError(Code.toString(code));
                            }
                            break;
                    }
                }
            });
    }

    /**
     * 写入数据
     *
     * @param serviceUUID 服务 UUID
     * @param characterUUID 特征 UUID
     * @param data 要写入的数据
     * @param callback 回调
     */
    public void write(final UUID serviceUUID, final UUID characterUUID, final byte[] data, final BleIOResponse.Write callback) {
        // Same mapping as read: code 0 calls onWriteSuccess, and any other code goes to
        // onWriteFail as text.
        BleContext.getBluetoothClient().write(this.macAddress, serviceUUID, characterUUID, data, new BleWriteResponse() {
            @Override
            public void onResponse(final int code) {
                switch (code) {
                    case 0:
                        if (callback != null) {
                            callback.onWriteSuccess();
                        }
                        break;
                    default:
                        if (callback != null) {
                            callback.onWriteFail(Code.toString(code));
                        }
                        break;
                }
            }
        });
    }

    public void writeNoRsp(final UUID serviceUUID, final UUID characterUUID, final byte[] data, final BleIOResponse.Write callback) {
        // Write without response, reported through the same Write callback and code mapping as
        // write.
        BleContext.getBluetoothClient().writeNoRsp(this.macAddress, serviceUUID, characterUUID, data, new BleWriteResponse() {
                @Override
                public void onResponse(final int code) {
                    switch (code) {
                        case 0:
                            if (callback != null) {
                                callback.onWriteSuccess();
                            }
                            break;
                        default:
                            if (callback != null) {
                                callback.onWriteFail(Code.toString(code));
                            }
                            break;
                    }
                }
            });
    }

    public void notify(final UUID serviceUUID, final UUID characterUUID, final BleIOResponse.Notify callback) {
        // The subscription result in onResponse is ignored, so a failed subscription gives no
        // callback. Each received value goes to callback.onNotify without the service and
        // characteristic UUIDs.
        BleContext.getBluetoothClient().notify(this.macAddress, serviceUUID, characterUUID, new BleNotifyResponse() {
                public void onResponse(final int code) {
                }

                @Override
                public void onNotify(UUID service, UUID character, byte[] value) {
                    if (callback != null) {
                        callback.onNotify(value);
                    }
                }
            });
    }

    public void notify(final UUID serviceUUID, final UUID characterUUID) {
        // This two-argument overload calls unnotify, ending notifications for the characteristic.
        // Its response code is ignored.
        BleContext.getBluetoothClient().unnotify(this.macAddress, serviceUUID, characterUUID, new BleUnnotifyResponse() {
                public void onResponse(final int code) {
                }
            });
    }
}
