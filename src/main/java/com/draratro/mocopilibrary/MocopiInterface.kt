package com.draratro.mocopilibrary

/**
 * コールバックインターフェース
 *
 */
interface MocopiInterface {

    /**
     * コールバック（メッセージ  （デバッグログ））
     *
     * @param message メッセージ
     */
    fun onMessageDebug(message: String)

    /**
     * コールバック（メッセージ（情報ログ））
     *
     * @param message メッセージ
     */
    fun onMessageInfo(message: String)

    /**
     * コールバック（メッセージ（警告ログ））
     *
     * @param message メッセージ
     */
    fun onMessageWarning(message: String)

    /**
     * コールバック（メッセージ（エラーログ））
     *
     * @param message メッセージ
     */
    fun onMessageError(message: String)

    /**
     * コールバック（Bluetooth設定チェック）
     *
     * @param result 結果（true：有効、false：無効）
     */
    fun onBluetoothSettingChecked(result: Boolean)

    /**
     * コールバック（位置情報設定チェック）
     *
     * @param result 結果（true：ON, false:OFF）
     */
    fun onLocationSettingChecked(result: Boolean)

    /**
     * コールバック（Bluetooth権限チェック）
     *
     * @param result 結果（true：有効、false：無効）
     */
    fun onBluetoothPermissionChecked(result: Boolean)

    /**
     * コールバック（位置権限チェック）
     *
     * @param result 結果（true：有効、false：無効）
     */
    fun onLocationPermissionChecked(result: Boolean)

    /**
     * コールバック（ファームウェアアップデート状態更新イベント）
     *
     * @param address Bluetoothアドレス
     * @param status_code ステータスコード
     * @param progress 進捗（%）
     */
    fun onSensorFirmwareUpdated(address: String, status_code: Int, progress: Int)

    /**
     * コールバック（センサーバッテリーレベル更新イベント）
     *
     * @param address Bluetoothアドレス
     * @param battery_level センサーバッテリーレベル（0〜100）
     */
    fun onSensorBatteryLevelUpdated(address: String, battery_level: Int)

    /**
     * コールバック　（センサーのバッテリーレベル更新に失敗イベント）
     *
     * @param address Bluetoothアドレス
     */
    fun onSensorBatteryLevelUpdateFailed(address: String)

    /**
     * コールバック（センサー見つかったイベント）
     *
     * @param address Bluetoothアドレス
     * @param name センサー名
     */
    fun onSensorFound(address: String, name: String)

    /**
     * コールバック（bond処理完了イベント）
     *
     * @param address Bluetoothアドレス
     */
    fun onSensorBonded(address: String)

    /**
     * コールバック（接続完了イベント）
     *
     * @param address Bluetoothアドレス
     */
    fun onSensorConnected(address: String)

    /**
     * コールバック（接続失敗イベント）
     *
     * @param address Bluetoothアドレス
     * @param error_code エラーコード
     */
    fun onSensorConnectionFailed(address: String, error_code: Int)

    /**
     * コールバック（切断イベント（センサーから））
     *
     * @param address Bluetoothアドレス
     */
    fun onSensorDisconnected(address: String)

    /**
     * コールバック（センサーの接続キャンセルが完了したイベント）
     *
     * @param address Bluetoothアドレス
     * @param result センサー接続数
     */
    fun onCancelSensorConnecting(address: String, result: Int)

    /**
     * コールバック（姿勢データイベント）
     *
     * @param address Bluetoothアドレス
     * @param timestamp タイムスタンプ（秒）
     * @param timestamp_offset タイムスタンプ接続維持時間オフセット時間（秒）
     * @param data_rotation 姿勢データ[0]から順に、回転[x, y, z, w]
     * @param data_velocity 関節位置データ[0]から順に、速度[x, y, z]
     * @param data_position 関節位置データ[0]から順に、位置[x, y, z]
     */
    fun onSensorUpdated(
        address: String,
        timestamp: Double,
        timestamp_offset: Double,
        data_rotation: FloatArray,
        data_velocity: FloatArray,
        data_position: FloatArray
    )

    /**
     * コールバック（Rawデータイベント）
     *
     * @param address Bluetoothアドレス
     * @param timestamp タイムスタンプ（秒）
     * @param data_acc 加速度[0]から順に、加速度[x, y, z]
     * @param data_gyr ジャイロ[0]から順に、ジャイロ[x, y, z]
     */
    fun onSensorUpdatedRawData(address: String, timestamp: Double, data_acc: FloatArray, data_gyr: FloatArray)

    /**
     * コールバック（センサーデータ(BLE)イベント）
     *
     * @param address Bluetoothアドレス
     * @param data 日付時間データ[0]から順に、[計測タイマ カウンタ]、[年]、[月]、[日]、[曜日]、[時]、[分]、[秒]、[ミリ秒]、[マイクロ秒]
     */
    fun onSensorUpdatedBle(address: String, data: ByteArray)

    /**
     * コールバック（センサーの検出したデバイスのバッテリーレベルイベント）
     *
     * @param battery_level バッテリーレベル（0〜100）
     */
    fun onDeviceBatteryLevelDetected(battery_level: Int)

    /**
     * コールバック（デバイスのサーマル変更イベント）
     *
     * @param device_thermal デバイスのサーマル（0〜3）
     * @param status_code ステータスコード
     */
    fun onDeviceThermalChanged(device_thermal: Int, status_code: Int)

    /**
     * コールバック（UDP送信失敗通知イベント（transport_udp_sendによる送信結果が負の値が返った場合に通知する））
     */
    fun onUdpSendFailed()

    /**
     * コールバック（センサー状態イベント）
     *
     * @param address Bluetoothアドレス
     * @param result 結果（0：不整合状態検出, 1：正常状態復帰, 2：設定失敗）
     */
    fun onSensorConnectedStably(address: String, result: Int)

    /**
     * コールバック（センサーボタン状態イベント）
     *
     * @param address Bluetoothアドレス
     * @param count 初期化からのボタン押下回数
     */
    fun onSensorButtonPressed(address: String, count: Int)

    /**
     * コールバック（キャリブレーション利用パラメータ更新イベント）
     *
     * @param address Bluetoothアドレス
     */
    fun onCalibrationParametersUpdated(address: String)

    /**
     * コールバック（ボタン利用パラメータ更新イベント）
     *
     * @param address Bluetoothアドレス
     */
    fun onButtonNotificationUpdated(address: String)

    /**
     * コールバック（録画ファイル読み込みイベント）
     *
     * @param file_name ファイル名（拡張子.herit込み）
     * @param resultBvhData BVHデータ
     */
    fun onRecordingFileRead(file_name: String, resultBvhData: String)

    /**
     * コールバック（録画ファイル読み込み失敗イベント）
     *
     * @param file_name ファイル名（拡張子.herit込み）
     */
    fun onRecordingFileReadFailed(file_name: String)

    /**
     * コールバック（録画済みファイル情報取得イベント）
     *
     * @param file_names ファイル名（拡張子.herit込み）配列
     * @param file_sizes ファイルサイズ配列
     */
    fun onGetRecordedBvhFileInformations(file_names: Array<String>?, file_sizes: LongArray?)

    /**
     * コールバック（録画ファイルリネームイベント）
     *
     * @param result 実行結果（true：リネーム成功、false：リネーム失敗）
     */
    fun onRenameBvhFileCompleted(result: Boolean)

    /**
     * コールバック（録画ファイル削除イベント）
     *
     * @param result 実行結果（true：削除成功、false：削除失敗）
     */
    fun onDeleteBvhFileCompleted(result: Boolean)

    /**
     * コールバック（録画ファイルフォーマットチェックイベント）
     *
     * @param result 結果（0：正常なフォーマット、-1：BVHデータではない、-2：BVHデータが壊れている）
     */
    fun onCheckBvhFormatCompleted(result: Int)

    /**
     * コールバック（リソースBVHファイル取得イベント）
     *
     * @param file_names ファイル名（拡張子.herit込み）配列
     * @param file_sizes ファイルサイズ（バイト単位）配列
     */
    fun onGetAssetsBvhFiles(file_names: Array<String>?, file_sizes: LongArray?)

    /**
     * コールバック（録画動作状態更新イベント）
     *
     * @param status_code ステータスコード
     * @param is_recording 録画中フラグ（true：録画中、false：録画していない）
     * @param file_path ファイルパス
     * @param file_path_length ファイルパス長さ
     */
    fun onRecordingStatusUpdated(status_code: Int, is_recording: Boolean, file_path: String, file_path_length: Int)

    /**
     * コールバック（録画ファイルストリーミング読み込み開始失敗イベント）
     *
     * @param file_name ファイル名（拡張子.herit込み）
     */
    fun onRecordingStreamingReadStartFailed(file_name: String)

    /**
     * コールバック（録画ファイルストリーミング読み込みのフレームイベント）
     *
     * @param file_name ファイル名（拡張子.herit込み）
     * @param frame_data フレームデータ
     */
    fun onRecordingStreamingReadFrame(file_name: String, frame_data: String)

    /**
     * コールバック（録画ファイルストリーミング読み込みのフレームイベント（失敗））
     *
     * @param file_name ファイル名（拡張子.herit込み）
     */
    fun onRecordingStreamingReadFrameFailed(file_name: String)

    /**
     * コールバック（録画ファイルストリーミング読み込み終了イベント）
     */
    fun onRecordingStreamingReadStopped()

    /**
     * コールバック（録画ファイルストリーミング読み込み終了失敗イベント）
     *
     * @param file_name ファイル名（拡張子.herit込み）
     */
    fun onRecordingStreamingReadStopFailed(file_name: String)

    /**
     * コールバック（録画ファイルストリーミング読み込み開始イベント）
     *
     * @param file_name ファイル名（拡張子.herit込み）
     * @param bvh_hierarchy BVHヘッダー（HIERARCHY）
     * @param skeleton_definition BVHヘッダー（Skeleton Definition）
     * @param frames BVH情報（フレーム総数）
     * @param frame_time BVH情報（フレーム時間[秒]）
     */
    fun onRecordingStreamingReadStarted(file_name: String, bvh_hierarchy: String, skeleton_definition: String, frames: Int, frame_time: Float)

    /**
     * コールバック（録画ファイルストリーミングのBVHヘッダーイベント）
     *
     * @param file_name ファイル名（拡張子.herit込み）
     * @param bvh_hierarchy BVHヘッダー（HIERARCHY）
     * @param bvh_motion BVHヘッダー（MOTION）
     * @param frames BVH情報（フレーム総数）
     * @param frame_time BVH情報（フレーム時間[秒]）
     */
    fun onRecordingStreamingReadOtherBvh(file_name: String, bvh_hierarchy: String, bvh_motion: String, frames: Int, frame_time: Float)

    /**
     * コールバック（録画ファイルBVH変換進捗状況イベント）
     *
     * @param progress 進捗（%）
     */
    fun onRecordingConvertProgress(progress: Int)

    /**
     * コールバック（録画ファイルストリーミング読み込み進捗イベント）
     *
     * @param file_name ファイル名（拡張子.herit込み）
     * @param progress 進捗（%）
     */
    fun onRecordingStreamingReadProgress(file_name: String, progress: Int)

    /**
     * コールバック（BVH録画データを保存するストレージのパス選択結果）
     *
     * @param result 結果（true：パス取得成功、false：パス取得失敗）
     */
    fun onRecordingBvhExternalStorageUriSelected(result: Boolean)

    /**
     * コールバック（ファイルマネージャ上で指定したファイルへの書き込み状態更新イベント）
     *
     * @param status_code ステータスコード
     * @param file_path ファイルパス
     */
    fun onFileManagerWriteUpdated(status_code: Int, file_path: String)

    /**
     * コールバック（送信されたコマンドデータのレスポンスの受信イベント）
     *
     * @param data レスポンスコマンドのバイト列（command_id 1Byte + Arg(s)、または成功応答はコマンドIDのみ）
     */
    fun onReceivedCommandData(data: ByteArray?)

    /**
     * コールバック（USBアクセサリーへのUSB権限付与が完了したときのイベント）
     *
     * @param result 結果（true：成功、false：権限付与が拒否or失敗）
     */
    fun onRequestedUsbPermission(result: Boolean)

    /**
     * コールバック（PcからUSBアクセサリーへの切断を検出したイベント）
     */
    fun onUsbDisconnectedFromPc()
}
