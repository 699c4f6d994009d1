/*
 * Formats log messages and hands them to MocopiInterfaceManager by level. It also defines the
 * status codes that warning and error lines carry. Every message first goes through getDetailTag,
 * which in debug mode adds the calling method's name taken from the current stack, and then
 * through a String.format pattern. Both debug output and that stack lookup depend on the shared
 * isDebug flag. Each status code is built by OR-ing a Platform value (thousands hex digit), a Func
 * value (hundreds hex digit) and a low detail value, and each nested object collects the codes of
 * one function area.
 */
package com.draratro.mocopilibrary

/**
 * ロガー
 *
 */
class Logger {
    /**
     * The companion holds the single isDebug flag that every caller in the process shares, so the
     * logging functions are called on the class with no instance.
     */
    companion object {
        /**
         * When false, logDebug drops its message and getDetailTag skips the stack walk and returns
         * the tag unchanged. Info, warning and error messages are still sent.
         */
        private var isDebug = false

        /**
         * ログ出力（デバッグレベル）
         *
         * @param tag タグ
         * @param message メッセージ
         */
        fun logDebug(tag: String, message: String) {
            // The flag is checked before String.format and getDetailTag run, so a disabled debug
            // call costs no formatting and no stack capture.
            if (isDebug) {
                // Produces "[tag] message". In debug mode the tag may already carry a ".method"
                // suffix from getDetailTag.
                MocopiInterfaceManager.onMessageDebug(String.format("[%s] %s", getDetailTag(tag), message))
            }
        }

        /**
         * ログ出力（情報レベル）
         *
         * @param tag タグ
         * @param message メッセージ
         */
        fun logInfo(tag: String, message: String) {
            // Sent whatever isDebug is. For example, logInfo("Foo", "ready") with isDebug false
            // forwards "[Foo] ready".
            MocopiInterfaceManager.onMessageInfo(String.format("[%s] %s", getDetailTag(tag), message))
        }

        /**
         * ログ出力（警告レベル）
         *
         * @param tag タグ
         * @param status ステータス
         * @param message メッセージ
         */
        fun logWarning(tag: String, status: Int, message: String) {
            // %04X prints the status as upper-case hex padded to at least four digits. For
            // example, Udp.FAILED_TO_SEND is 0x0000 or 0x0200 or 0x004 = 0x0204, giving
            // "[tag:0204] message". A negative Int prints as the eight hex digits of its two's
            // complement.
            MocopiInterfaceManager.onMessageWarning(String.format("[%s:%04X] %s", getDetailTag(tag), status, message))
        }

        /**
         * ログ出力（エラーレベル）
         *
         * @param tag タグ
         * @param status ステータス
         * @param message メッセージ
         */
        fun logError(tag: String, status: Int, message: String) {
            // Same layout as the warning line. For example, Io.NO_EMPTY_SPACE is 0x0000 or 0x0600
            // or 0x006 = 0x0606, giving "[tag:0606] message".
            MocopiInterfaceManager.onMessageError(String.format("[%s:%04X] %s", getDetailTag(tag), status, message))
        }

        /**
         * 詳細タグの取得
         *
         * @param tag 元のタグ
         * @return 詳細タグ
         */
        private fun getDetailTag(tag: String): String {
            // The stack is captured only in debug mode, because building a full stack trace on
            // every log call is comparatively expensive.
            if (isDebug) {
                // Frames are visited from the innermost outward, so the first match is the
                // matching frame closest to this logging call.
                for (element in Thread.currentThread().stackTrace) {
                    // Matches when the fully qualified class name ends with the tag. takeLast
                    // returns the whole name when it is shorter than the tag, and such a name can
                    // then never be equal. Tag "Foo" matches "a.b.Foo" and also "a.b.BarFoo", but
                    // not "a.b.Foo$Inner", so calls made from inner or companion classes keep the
                    // plain tag.
                    if (element.className.takeLast(tag.length) == tag) {
                        // For example, tag "Foo" matched in method "run" gives "Foo.run".
                        return "$tag.${element.methodName}"
                    }
                }
            }
            // Reached when isDebug is false or when no stack frame's class name ends with the tag.
            return tag
        }
    }

    /** ステータスコード（桁の係数） */
    object DecimalCoeff {
        /** 3桁 */
        const val THREE_DIGITS = 0x100
        /** 4桁 */
        const val FOUR_DIGITS = 0x1000
    }

    /** ステータスコード（機能１桁目） */
    object Platform {
        /** プラグイン */
        const val PLUGIN = 0x0000
        /** フレームワーク */
        const val FRAMEWORK = 0x1000
        /** UIレイヤー */
        const val UI = 0x2000
    }

    /** ステータスコード（機能2桁目） */
    object Func {
        /** Bluetooth */
        const val BLUETOOTH = 0x00 * DecimalCoeff.THREE_DIGITS
        /** ファームウェアアップデート */
        const val FIRMWARE_UPDATE = 0x01 * DecimalCoeff.THREE_DIGITS
        /** UDP送信 */
        const val UDP = 0x02 * DecimalCoeff.THREE_DIGITS
        /** BVH処理 */
        const val BVH = 0x03 * DecimalCoeff.THREE_DIGITS
        /** 設定 */
        const val CONFIG = 0x04 * DecimalCoeff.THREE_DIGITS
        /** リソース */
        const val RESOURCE = 0x05 * DecimalCoeff.THREE_DIGITS
        /** 入出力 */
        const val IO = 0x06 * DecimalCoeff.THREE_DIGITS
        /** デバイス */
        const val DEVICE = 0x07 * DecimalCoeff.THREE_DIGITS
    }

    /** ステータスコード（Bluetooth） */
    object Bluetooth {
        /** センサーのスキャン開始に失敗 */
        const val FAILED_DISCOVERY_SCAN = Platform.PLUGIN or Func.BLUETOOTH or 0x001
        /** センサーのスキャン停止に失敗 */
        const val FAILED_DISCOVERY_STOP = Platform.PLUGIN or Func.BLUETOOTH or 0x002
        /** 別アプリで接続済みのセンサーのペアリングに失敗 */
        const val FAILED_BOND_SETTING = Platform.PLUGIN or Func.BLUETOOTH or 0x003
        /** ペアリング済みなのにペアリングしようとした */
        const val FAILED_BOND_ALREADY = Platform.PLUGIN or Func.BLUETOOTH or 0x017
        /** 別アプリで接続済みのセンサーのペアリングが回復不可だった */
        const val FAILED_BOND_TIMEOUT = Platform.PLUGIN or Func.BLUETOOTH or 0x018

        /** 接続処理開始済みなのにセンサーの接続処理を開始しようとした */
        const val FAILED_CONNECT_ALREADY = Platform.PLUGIN or Func.BLUETOOTH or 0x004
        /** 該当するセンサーが見つからない */
        const val FAILED_CONNECT_NOT_FOUND_SENSOR = Platform.PLUGIN or Func.BLUETOOTH or 0x005
        /** 内部BLEのエラーが返ってきた */
        const val FAILED_CONNECT_ERROR = Platform.PLUGIN or Func.BLUETOOTH or 0x006
        /** 対象のセンサー用ThreadSafeBleGattコルーチン作成に失敗 */
        const val FAILED_CONNECT_CREATE_THREAD = Platform.PLUGIN or Func.BLUETOOTH or 0x007
        /** センサー接続中にタイムアウトになった */
        const val TIMEOUT_SENSOR_CONNECTING = Platform.PLUGIN or Func.BLUETOOTH or 0x008
        /** RTC取得ステータスのチェックにOKが返ってこなかったので再チャレンジ中 */
        const val RETRY_SETRTC = Platform.PLUGIN or Func.BLUETOOTH or 0x009
        /** RTC取得ステータスのチェックにOKが返ってこなかったので再チャレンジ中 */
        const val RETRY_GETRTC = Platform.PLUGIN or Func.BLUETOOTH or 0x00A
        /** RTC取得ステータスチェックのリトライ回数の上限（SetRTC） */
        const val MAXED_OUT_RETRY_SETRTC = Platform.PLUGIN or Func.BLUETOOTH or 0x00B
        /** RTC取得ステータスチェックのリトライ回数の上限（GetRTC） */
        const val MAXED_OUT_RETRY_GETRTC = Platform.PLUGIN or Func.BLUETOOTH or 0x00C
        /** offset計算中で接続の維持が必要 */
        const val CALCULATION_OFFSET = Platform.PLUGIN or Func.BLUETOOTH or 0x00D
        /** ConnectedかつデバイスのConnection state（BleGattConnectionState.STATE_DISCONNECTED）になっているからAppearanceを除去するために切断する */
        const val STATE_DISCONNECTED = Platform.PLUGIN or Func.BLUETOOTH or 0x00E

        /** ServiceDiscoveredチェックのリトライ回数の上限 */
        const val SERVICE_DISCOVERED = Platform.PLUGIN or Func.BLUETOOTH or 0x00F
        /** Writeにこけて(情報取れない)ので接続処理をアボート */
        const val WRITE_CHARACTERISTIC = Platform.PLUGIN or Func.BLUETOOTH or 0x010
        /** Readにこけて(情報取れない)ので接続処理をアボート */
        const val READ_CHARACTERISTIC = Platform.PLUGIN or Func.BLUETOOTH or 0x011
        /** 接続失敗の判定 */
        const val CONNECTION_FAILED = Platform.PLUGIN or Func.BLUETOOTH or 0x012
        /** 接続途中の切断の判定 */
        const val CONNECTION_LOST = Platform.PLUGIN or Func.BLUETOOTH or 0x013
        /** ペアリング済みのセンサーの解除 */
        const val REMOVED_PAIRING_KEY = Platform.PLUGIN or Func.BLUETOOTH or 0x014
        /** BleInitializeに失敗 */
        const val FAILED_START_BLE = Platform.PLUGIN or Func.BLUETOOTH or 0x015
        /** BluetoothGattServiceの取得に失敗 */
        const val FAILED_GET_SERVICE = Platform.PLUGIN or Func.BLUETOOTH or 0x016

        /** センサーの切断に失敗 */
        const val CLOSE_SENSOR = Platform.PLUGIN or Func.BLUETOOTH or 0x032
        /** センサーの接続確立後にエラーコードが返ってきた */
        const val CONNECTED_ERROR = Platform.PLUGIN or Func.BLUETOOTH or 0x033
        /** WebSocketの作成失敗 */
        const val FAILED_SOCKET_CREATE = Platform.PLUGIN or Func.BLUETOOTH or 0x034
        /** WebSocketの接続失敗 */
        const val FAILED_SOCKET_OPEN = Platform.PLUGIN or Func.BLUETOOTH or 0x035
        /** WebSocketの切断失敗 */
        const val FAILED_SOCKET_CLOSE = Platform.PLUGIN or Func.BLUETOOTH or 0x036
    }

    /** ステータスコード（ファームウェアアップデート） */
    object FwUpdate {
        /** ファームウェアのバージョンチェックに失敗 */
        const val FAILED_TO_CHECK_VERSION = Platform.PLUGIN or Func.FIRMWARE_UPDATE or 0x000
        /** 接続していないのにファームウェアアップデートを走らせようとした */
        const val FAILED_TO_UPDATE_NOT_CONNECTED = Platform.PLUGIN or Func.FIRMWARE_UPDATE or 0x001
        /** 既にアップデートが走っているのに、ファームウェアアップデートをさらに走らせようとした */
        const val FAILED_TO_UPDATE_ALREADY = Platform.PLUGIN or Func.FIRMWARE_UPDATE or 0x002
        /** 残量に関するエラーコードが返ってきた */
        const val FAILED_TO_UPDATE_LOW_BATTERY = Platform.PLUGIN or Func.FIRMWARE_UPDATE or 0x003
        /** ImageInfo取得でエラーが出た */
        const val FAILED_TO_UPDATE_READ_IMG = Platform.PLUGIN or Func.FIRMWARE_UPDATE or 0x004
        /** OTAFirmwareUpgradeでエラーが出た */
        const val FAILED_TO_UPDATE_SEND_OTA = Platform.PLUGIN or Func.FIRMWARE_UPDATE or 0x005
        /** ImageInfo取得で例外が出た */
        const val FAILED_TO_UPDATE_READ_IMG_EXCEPTION = Platform.PLUGIN or Func.FIRMWARE_UPDATE or 0x006
        /** アップデータタイムアウトのエラーコードが返ってきた */
        const val FAILED_TO_UPDATE_TIMEOUT = Platform.PLUGIN or Func.FIRMWARE_UPDATE or 0x007
    }

    /** ステータスコード（UDP送信） */
    object Udp {
        /** （UDP初期化失敗） */
        const val FAILED_TO_INITIALIZE = Platform.PLUGIN or Func.UDP or 0x000
        /** （初期化なのに経路（localAddress)の初期化状態がおかしい） */
        const val INCOMPLETE_INITIALIZE = Platform.PLUGIN or Func.UDP or 0x001
        /** （CommandRouter再設定でSocketがいないのに、StartListeningの前に何か別のエラーで抜けた） */
        const val SOCKET_IS_INITIALIZED = Platform.PLUGIN or Func.UDP or 0x002
        /** （ネットワークオフ） */
        const val NETWORK_OFF = Platform.PLUGIN or Func.UDP or 0x003
        /** （送信失敗） */
        const val FAILED_TO_SEND = Platform.PLUGIN or Func.UDP or 0x004
    }

    /** ステータスコード（BVH処理） */
    object Bvh {
        /** FAILED_TO_START */
        const val FAILED_TO_START_RECORDING = Platform.PLUGIN or Func.BVH or 0x000
        /**
         * Value is 0x0000 or 0x0300 or 0x001 = 0x0301. Every Bvh code lies in the 0x03xx block set
         * by Func.BVH. A detail value must stay below 0x100, or the OR would change the function
         * digit.
         */
        const val FAILED_TO_START_CONVERTING = Platform.PLUGIN or Func.BVH or 0x001
        /**
         * 0x0302, logged as "[tag:0302]".
         */
        const val FAILED_TO_START_NOT_FREE_SPACE = Platform.PLUGIN or Func.BVH or 0x002
        const val FAILED_TO_START_CREATE_TMP_FILE = Platform.PLUGIN or Func.BVH or 0x003
        /** FAILED_TO_POST */
        const val FAILED_TO_POST_STOP = Platform.PLUGIN or Func.BVH or 0x004
        /**
         * The POST group continues the numbering after the START group and runs from 0x0304 to
         * 0x0308.
         */
        const val FAILED_TO_POST_CONVERTING = Platform.PLUGIN or Func.BVH or 0x005
        const val FAILED_TO_POST_RECORDABLE_TIME_MAX = Platform.PLUGIN or Func.BVH or 0x006
        const val FAILED_TO_POST_NOT_FREE_SPACE = Platform.PLUGIN or Func.BVH or 0x007
        /**
         * 0x0308 is the last value of the POST run. The CONVERT group below picks up at 0x0309.
         */
        const val FAILED_TO_POST_APPEND = Platform.PLUGIN or Func.BVH or 0x008

        /** FAILED_TO_CONVERT */
        const val FAILED_TO_CONVERT_RECORDING = Platform.PLUGIN or Func.BVH or 0x009
        /**
         * 0x030A, shown in a log line as "030A".
         */
        const val FAILED_TO_CONVERT_CONVERTING = Platform.PLUGIN or Func.BVH or 0x00A
        const val FAILED_TO_CONVERT_NOT_FREE_SPACE = Platform.PLUGIN or Func.BVH or 0x00B
        const val FAILED_TO_CONVERT_CREATE_OUTPUT = Platform.PLUGIN or Func.BVH or 0x00C
        /**
         * SAF-related codes jump to detail values from 0x032 upward, so this one is 0x0332 while
         * its neighbours stay within 0x0300–0x031F.
         */
        const val FAILED_TO_CONVERT_SAF_CALL_ACTIVITY = Platform.PLUGIN or Func.BVH or 0x032
        const val FAILED_TO_CONVERT_SAF_SETTINGS = Platform.PLUGIN or Func.BVH or 0x033
        /**
         * 0x030F. Numeric order in this object does not follow declaration order, so finding a
         * free value means scanning the whole object.
         */
        const val FAILED_TO_CONVERT_CREATE_EXTERNAL_FILE = Platform.PLUGIN or Func.BVH or 0x00F

        /** FAILED_TO_LIST */
        const val FAILED_TO_LIST_SAF_UNREGISTERED = Platform.PLUGIN or Func.BVH or 0x034
        /**
         * 0x0311. The SAF entry just above is 0x0334, taken from the separate SAF run.
         */
        const val FAILED_TO_LIST_GET_FILE_NAMES = Platform.PLUGIN or Func.BVH or 0x011

        /** FAILED_TO_STREAMING */
        const val FAILED_TO_STREAMING_SAF_UNREGISTERED = Platform.PLUGIN or Func.BVH or 0x035
        /**
         * 0x0313. The streaming group then runs in order up to FAILED_TO_STREAMING_OUT_OF_LENGTH
         * at 0x031F.
         */
        const val FAILED_TO_STREAMING_ALREADY = Platform.PLUGIN or Func.BVH or 0x013
        const val FAILED_TO_STREAMING_EXTENSION = Platform.PLUGIN or Func.BVH or 0x014
        const val FAILED_TO_STREAMING_NOT_FREE_SPACE = Platform.PLUGIN or Func.BVH or 0x015
        const val FAILED_TO_STREAMING_FRAMES = Platform.PLUGIN or Func.BVH or 0x016
        const val FAILED_TO_STREAMING_NOT_TARGET_FILE = Platform.PLUGIN or Func.BVH or 0x017
        /**
         * 0x0318, the code used for streaming that ends in an exception.
         */
        const val FAILED_TO_STREAMING_EXCEPTION = Platform.PLUGIN or Func.BVH or 0x018
        const val FAILED_TO_STREAMING_NOT_STARTED = Platform.PLUGIN or Func.BVH or 0x019
        const val FAILED_TO_STREAMING_ABNOMAL_FRAMES = Platform.PLUGIN or Func.BVH or 0x01A
        const val FAILED_TO_STREAMING_READ_FRAME = Platform.PLUGIN or Func.BVH or 0x01B
        const val FAILED_TO_STREAMING_STOP = Platform.PLUGIN or Func.BVH or 0x01C
        const val FAILED_TO_STREAMING_HEAD_CHECK = Platform.PLUGIN or Func.BVH or 0x01D
        const val FAILED_TO_STREAMING_FORMAT_CHECK = Platform.PLUGIN or Func.BVH or 0x01E
        /**
         * 0x031F is the highest value of the sequential run in this object.
         */
        const val FAILED_TO_STREAMING_OUT_OF_LENGTH = Platform.PLUGIN or Func.BVH or 0x01F
        /**
         * 0x0336. SAF_URI_ERROR, SAF_REQUEST_ERROR and SAF_SETTING_ALREADY continue the
         * 0x032–0x039 run used by the other SAF entries.
         */
        const val SAF_URI_ERROR = Platform.PLUGIN or Func.BVH or 0x036
        const val SAF_REQUEST_ERROR = Platform.PLUGIN or Func.BVH or 0x037
        const val SAF_SETTING_ALREADY = Platform.PLUGIN or Func.BVH or 0x038
        /**
         * 0x0339 is the last value used in the 0x032–0x039 run. Every value in this object is
         * distinct, and a new code should stay distinct, since two equal codes would print
         * identical hex in log lines.
         */
        const val FAILED_TO_RECORDING_NOT_STOPEP = Platform.PLUGIN or Func.BVH or 0x039
    }

    /** ステータスコード（設定） */
    object Config {
        /** デフォルト通信設定書き出しに失敗 */
        const val FAILED_TO_DEFAULT_WRITE = Platform.PLUGIN or Func.CONFIG or 0x000
        /** JSONオブジェクト文字列書き出しに失敗 */
        const val FAILED_TO_WRITE = Platform.PLUGIN or Func.CONFIG or 0x001
    }

    /** ステータスコード（リソース） */
    object Resource {
        /** コネクタAssetsモジュール初期化時に必要な情報の取得に失敗 */
        const val FAILED_TO_INIT_INSTALL = Platform.PLUGIN or Func.RESOURCE or 0x000
        /** インストール済みリソースのアンインストールに失敗 */
        const val FAILED_TO_DELETE = Platform.PLUGIN or Func.RESOURCE or 0x001
        /** リソースの更新に失敗 */
        const val FAILED_TO_UPDATE = Platform.PLUGIN or Func.RESOURCE or 0x002
        /** 必要なリソースの初期化に失敗 */
        const val FAILED_TO_INITIALIZE = Platform.PLUGIN or Func.RESOURCE or 0x003
        /** リソースがインストールされていない不正な状態でリソースを利用しようとした */
        const val FAILED_TO_INSTALL = Platform.PLUGIN or Func.RESOURCE or 0x004
        /** ファイルのコピーに失敗した */
        const val FAILED_TO_COPY = Platform.PLUGIN or Func.RESOURCE or 0x005
        /** 指定されたフォルダ内のバージョン情報取得に失敗 */
        const val FAILED_TO_GET_VERSION = Platform.PLUGIN or Func.RESOURCE or 0x006
    }

    /** ステータスコード（入出力） */
    object Io {
        /** ベースディレクトリの作成に失敗 */
        const val FAILED_TO_CREATE_DIR = Platform.PLUGIN or Func.IO or 0x000
        /** ディレクトリ又はファイルの存在確認に失敗 */
        const val FAILED_TO_EXISTS_CHECK = Platform.PLUGIN or Func.IO or 0x001
        /** ベースディレクトリ以下の削除に失敗 */
        const val FAILED_TO_DELETE = Platform.PLUGIN or Func.IO or 0x002
        /** ファイルの読み込みに失敗 */
        const val FAILED_TO_READ = Platform.PLUGIN or Func.IO or 0x003
        /** ファイルの書き込みに失敗 */
        const val FAILED_TO_WRITE = Platform.PLUGIN or Func.IO or 0x004
        /** ストレージの空き容量の取得に失敗 */
        const val FAILED_TO_GET_STORAGE_FREE_SPACE_SIZE = Platform.PLUGIN or Func.IO or 0x005
        /** ストレージに十分な容量が存在しない */
        const val NO_EMPTY_SPACE = Platform.PLUGIN or Func.IO or 0x006
    }

    /** ステータスコード（デバイス） */
    object Device {
        /** サーマルの取得に失敗 */
        const val FAILED_TO_GET_THERMAL = Platform.PLUGIN or Func.DEVICE or 0x000
        /** 初期化が不十分でデバイス情報の取得ができない */
        const val FAILED_DUE_TO_LACK_INIT = Platform.PLUGIN or Func.DEVICE or 0x001
        /** アプリ内で保持したデバイスのバッテリー情報の取得に失敗 */
        const val FAILED_TO_GET_DEVICE_BATTERY = Platform.PLUGIN or Func.DEVICE or 0x002
    }
}
