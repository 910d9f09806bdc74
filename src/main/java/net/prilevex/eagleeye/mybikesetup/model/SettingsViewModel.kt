/*
 * Backs a settings screen by exposing stored options and sync state as LiveData and writing each
 * toggle back through settingsService. The sync, download, upload and uuid-check calls run their
 * syncService work on the io scheduler and handle results on the main thread. Each of the sync,
 * download and upload calls first sets syncRunning and clears both messages, then posts either a
 * "last sync" text or an error. Download and upload expect guid to hold a value already, which
 * sync() or a successful checkUuid provides. encodeAsBitmap is separate and renders text as a
 * black-and-white barcode bitmap.
 */
package net.prilevex.eagleeye.mybikesetup.model

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.EOFException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.services.ISettingsService
import net.prilevex.eagleeye.mybikesetup.services.SettingsService
import net.prilevex.eagleeye.mybikesetup.services.SyncService

/**
 * Each LiveData is exposed read-only and cast back to MutableLiveData inside this class to write
 * it.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    val enableSyncButton: LiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val guid: LiveData<String> by lazy { MutableLiveData<String>() }
    val errorMsg: LiveData<String> by lazy { MutableLiveData<String>() }
    val successMsg: LiveData<String> by lazy { MutableLiveData<String>() }
    val syncRunning: LiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val enablePukyMode: LiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val enableStartOnMainpage: LiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val enableNoExitDialog: LiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    val syncService : SyncService
    val settingsService : ISettingsService
    var adavancedMode : Boolean = false

    /**
     * Seeds the LiveData from persisted settings. enableSyncButton uses postValue, so it is
     * applied later on the main thread, while the others are set at once.
     */
    init {
        this.syncService = SyncService.getService()
        this.settingsService = SettingsService.getInstance(application)
        (enableSyncButton as MutableLiveData<Boolean>).postValue(settingsService.enableSync)
        (guid as MutableLiveData<String>).value = settingsService.syncUserID
        (enablePukyMode as MutableLiveData<Boolean>).value = settingsService.enablePukyMode
        (enableStartOnMainpage as MutableLiveData<Boolean>).value = settingsService.enableStartOnMainpage
        (enableNoExitDialog as MutableLiveData<Boolean>).value = settingsService.enableNoExitDialog
    }

    fun sync() {
        (syncRunning as MutableLiveData<Boolean>).value = true
        (successMsg as MutableLiveData<String>).value = ""
        (errorMsg as MutableLiveData<String>).value = ""
        // A new id is made only when neither the LiveData nor storage has one. Three UUIDs with
        // hyphens removed give 3 × 32 = 96 hex characters. The id is persisted first so that later
        // calls reuse it.
        if(guid.value.isNullOrBlank()) {
            var newID = settingsService.syncUserID
            if(newID.isBlank()) {
                newID = (UUID.randomUUID().toString() + UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "")
                settingsService.syncUserID = newID
            }
            (guid as MutableLiveData<String>).value = newID
        }
        // guid.value is non-blank here, because the block above fills it whenever it was null or
        // blank.
        syncService.sync(guid.value!!, getApplication<Application>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    (syncRunning as MutableLiveData<Boolean>).value = false
                    // A failed result puts its text into successMsg after the last_sync label and
                    // leaves errorMsg empty. Only a thrown error fills errorMsg.
                    if (it.success) {
                        updateSuccessMsg()
                    } else {
                        (successMsg as MutableLiveData<String>).postValue(getApplication<Application>().getString(R.string.last_sync) + " ERROR (" + it.message + ")")
                    }
                }, {
                    (successMsg as MutableLiveData<String>).value = ""
                    (errorMsg as MutableLiveData<String>).postValue(it.message)
                    (syncRunning as MutableLiveData<Boolean>).postValue(false)
                })
    }

    fun downloadBikes() {
        (syncRunning as MutableLiveData<Boolean>).value = true
        (successMsg as MutableLiveData<String>).value = ""
        (errorMsg as MutableLiveData<String>).value = ""
        // Unlike sync(), no id is created here, so guid.value!! throws if no id was ever set.
        syncService.loadStored(guid.value!!, getApplication<Application>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // syncRunning is reset only for a non-null result. lastSync is stamped before
                    // updateSuccessMsg so the message shows this run's time.
                    if (it != null) {
                        (syncRunning as MutableLiveData<Boolean>).value = false
                        settingsService.lastSync = Date()
                        updateSuccessMsg()
                    }
                }, {
                    (errorMsg as MutableLiveData<String>).postValue(it.message)
                    (syncRunning as MutableLiveData<Boolean>).postValue(false)
                })
    }

    fun uploadBikes() {
        (syncRunning as MutableLiveData<Boolean>).value = true
        (successMsg as MutableLiveData<String>).value = ""
        (errorMsg as MutableLiveData<String>).value = ""
        // Like downloadBikes, this relies on guid already holding an id.
        syncService.storeBikes(guid.value!!, getApplication<Application>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    (syncRunning as MutableLiveData<Boolean>).value = false
                    // Only a non-empty returned id counts as stored. It is saved as syncId, which
                    // is separate from syncUserID.
                    if (it != null && it.id != null && it.id != "") {
                        settingsService.lastSync = Date()
                        settingsService.syncId = it.id
                        updateSuccessMsg()
                    }
                }, {
                    (errorMsg as MutableLiveData<String>).postValue(it.message)
                    (syncRunning as MutableLiveData<Boolean>).postValue(false)
                })
    }

    fun updateSuccessMsg() {
        // A null lastSync maps to 0 and fails the check, and so does a time at most 100 ms past
        // the epoch. In those cases successMsg keeps whatever it held, which is "" right after an
        // operation started.
        if((settingsService.lastSync?.time ?: 0) > 100) {
            (successMsg as MutableLiveData<String>).postValue(getApplication<Application>().getString(R.string.last_sync) +
                    SimpleDateFormat.getDateTimeInstance().format(settingsService.lastSync) + "")
        }
    }

    /**
     * The LiveData update is posted while the setting is written at once, so observers see the
     * change slightly after storage does.
     */
    fun syncEnabled(checked: Boolean) {
        (enableSyncButton as MutableLiveData<Boolean>).postValue(checked)
        settingsService.enableSync = checked
    }

    /**
     * Turning this mode off also turns off startOnMainpage and noExitDialog, so those two can only
     * stay on while it is on.
     */
    fun pukyMode(checked: Boolean) {
        (enablePukyMode as MutableLiveData<Boolean>).postValue(checked)
        settingsService.enablePukyMode = checked
        if(!checked) {
            startOnMainpage(false)
            noExitDialog(false)
        }
    }

    fun startOnMainpage(checked: Boolean) {
        (enableStartOnMainpage as MutableLiveData<Boolean>).postValue(checked)
        settingsService.enableStartOnMainpage = checked
    }

    fun noExitDialog(checked: Boolean) {
        (enableNoExitDialog as MutableLiveData<Boolean>).postValue(checked)
        settingsService.enableNoExitDialog = checked
    }

    /**
     * A blank uuid returns without calling callBack at all.
     */
    fun checkUuid(uuid: String, callBack: (Boolean) -> Any) {
        if(uuid.isBlank()) {
            return
        }
        syncService.checkUuid(uuid, getApplication<Application>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // On success the checked uuid becomes both the stored syncUserID and guid, and
                    // lastSync is stamped.
                    if (it.success) {
                        (syncRunning as MutableLiveData<Boolean>).value = false
                        settingsService.lastSync = Date()
                        updateSuccessMsg()
                        settingsService.syncUserID = uuid
                        (guid as MutableLiveData<String>).value = uuid
                        callBack(true)
                    } else {
                        callBack(false)
                        (errorMsg as MutableLiveData<String>).postValue(it.message)
                    }
                }, {
                    // An EOFException only reports false through the callback. It sets no errorMsg
                    // and leaves syncRunning unchanged.
                    if(it is EOFException) {
                        callBack(false)
                    } else {
                        (errorMsg as MutableLiveData<String>).postValue(it.message)
                        (syncRunning as MutableLiveData<Boolean>).postValue(false)
                        callBack(false)
                    }
                })
    }

    /**
     * Returns null when the writer rejects the arguments with IllegalArgumentException. A
     * WriterException is passed on to the caller.
     */
    @Throws(WriterException::class)
    fun encodeAsBitmap(text: String, type: BarcodeFormat,
                       width: Int, height: Int): Bitmap? {
        val bitMatrix: BitMatrix
        try {
            bitMatrix = MultiFormatWriter().encode(text, type, width,
                    height, null)
        } catch (iae: IllegalArgumentException) {
            return null
        }

        // Sizes come from the matrix rather than the requested width and height, since the writer
        // may return different dimensions.
        val qrWidth = bitMatrix.width
        val qrHeight = bitMatrix.height
        // Pixels are stored row by row, so (x, y) sits at y * qrWidth + x. For a width of 200, (3,
        // 2) lands at index 403.
        val pixels = IntArray(qrWidth * qrHeight)
        for (y in 0 until qrHeight) {
            val offset = y * qrWidth
            for (x in 0 until qrWidth) {
                pixels[offset + x] = if (bitMatrix.get(x, y))
                    Color.BLACK
                else
                    Color.WHITE
            }
        }
        // ARGB_4444 is enough here because only pure black and white are written.
        val bitmap = Bitmap.createBitmap(qrWidth, qrHeight,
                Bitmap.Config.ARGB_4444)
        // A stride of qrWidth matches the row layout used to fill the array.
        bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight)
        return bitmap
    }
}
