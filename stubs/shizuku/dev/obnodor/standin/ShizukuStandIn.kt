/*
 * Stand-in for the Shizuku app, the host program that runs privileged shell commands for other apps and
 * can't run here. It implements moe.shizuku.server.IShizukuService from the served aidl, runs each
 * command with this machine's `sh` (with binDir, if given, first on PATH, where the caller puts commands
 * that play the device's), and answers a permission request as a user who allows it. handTo() hands its
 * binder to the app the way the Shizuku app does, through the app's ShizukuProvider; kill() is its death.
 */
package dev.obnodor.standin

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.TimeUnit
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.ShizukuApiConstants

class ShizukuStandIn(private val binDir: File? = null) : IShizukuService.Stub() {
    @Volatile var permissionGranted = false
    @Volatile private var alive = true
    private var application: IShizukuApplication? = null
    private var death: IBinder.DeathRecipient? = null

    fun handTo(ctx: Context) {
        current?.kill()
        current = this
        val extras = Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(this@ShizukuStandIn)) }
        ctx.contentResolver.call(Uri.parse("content://${ctx.packageName}.shizuku"), "sendBinder", null, extras)
    }

    /** The Shizuku service stops: the app's death recipient hears of it. */
    fun kill() {
        alive = false
        death?.binderDied()
        if (current === this) current = null
    }

    override fun pingBinder() = alive
    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { death = recipient }
    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = true

    override fun getVersion() = ShizukuApiConstants.SERVER_VERSION
    override fun getUid() = 2000
    override fun checkPermission(permission: String?) = 0
    override fun getSELinuxContext() = "u:r:shell:s0"
    override fun checkSelfPermission() = permissionGranted
    override fun shouldShowRequestPermissionRationale() = false

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, uid)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, version)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
            putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, seLinuxContext)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, permissionGranted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    /** The user taps "allow". */
    override fun requestPermission(requestCode: Int) {
        permissionGranted = true
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true)
        })
    }

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        val out = File.createTempFile("shizuku", ".out")
        val err = File.createTempFile("shizuku", ".err")
        val pb = ProcessBuilder(*cmd).redirectOutput(out).redirectError(err)
        dir?.let { pb.directory(File(it)) }
        binDir?.let { pb.environment()["PATH"] = "${it.absolutePath}:${System.getenv("PATH")}" }
        val p = pb.start()
        return object : IRemoteProcess.Stub() {
            override fun getOutputStream() = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_WRITE_ONLY)
            override fun getInputStream() = waitFor().let { ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY) }
            override fun getErrorStream() = waitFor().let { ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY) }
            override fun waitFor() = p.waitFor()
            override fun exitValue() = p.exitValue()
            override fun destroy() { p.destroy() }
            override fun alive() = p.isAlive
            override fun waitForTimeout(timeout: Long, unit: String?) = p.waitFor(timeout, TimeUnit.valueOf(unit ?: "MILLISECONDS"))
        }
    }

    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
    override fun setSystemProperty(name: String?, value: String?) {}
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?) = -1
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?) = -1
    override fun exit() = kill()
    override fun attachUserService(binder: IBinder?, options: Bundle?) {}
    override fun dispatchPackageChanged(intent: android.content.Intent?) {}
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}

    companion object {
        /** The one handed over last; a new hand-over ends it first, as only one Shizuku service runs. */
        @Volatile var current: ShizukuStandIn? = null
            private set
    }
}
