package com.example.GaberApp.helpers

import android.app.QueuedWork
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.example.GaberApp.R
import com.example.GaberApp.models.LoginResponse
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SharedPrefHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun registerKeyStore() {
        // Security.addProvider does nothing when a provider of that name is already installed, so
        // any earlier one is removed first; the last test also removes it, so it must be added
        // again before every test.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
    }

    private fun saveSession(sbg: String?, username: String?, rekening: String?, bank: String?, gender: String?) =
        SharedPrefHelper.saveLoginSession(
            context, "nasabah", "CIF1", sbg, "Budi", username, "budi@mail.id", "3201", "Jl. Mawar 1",
            "0812", rekening, bank, gender, "https://host/a.jpg"
        )

    private fun assertStamped(prefix: String, url: String?) =
        assertTrue(url, url!!.matches(Regex(Regex.escape(prefix) + "t=\\d+")) && !url.endsWith("t=111"))

    @Test
    fun saveFullSessionStoresTheLoginUser() {
        val user = LoginResponse.User(cif = "CIF1", no_rekening = "123", foto_user = "x/y/abc.jpg")
        // foto_user "x/y/abc.jpg" must end up as its last segment under the uploads base; a
        // missing no_ktp must read as "" while a missing username reads as null.
        SharedPrefHelper.saveFullSession(context, user, "SBG1")
        assertEquals("CIF1", SharedPrefHelper.getCif(context))
        assertEquals("123", SharedPrefHelper.getRekening(context))
        assertEquals("SBG1", SharedPrefHelper.getNomorSbg(context))
        assertEquals("", SharedPrefHelper.getKtp(context))
        assertNull(SharedPrefHelper.getUsername(context))
        assertStamped("https://pawnshop.example/uploads/foto_user/abc.jpg?", SharedPrefHelper.getFotoUserUrl(context))
    }

    @Test
    fun saveFullSessionUsesDefaultPhotoAndKeepsSbg() {
        SharedPrefHelper.saveFullSession(context, LoginResponse.User(), "SBG1")
        assertStamped("default?", SharedPrefHelper.getFotoUserUrl(context))
        // A foto_user ending in "/" has no file name and falls back to "default", like an empty
        // User; a null SBG must leave the earlier "SBG1" in place.
        SharedPrefHelper.saveFullSession(context, LoginResponse.User(foto_user = "x/y/"), null)
        assertStamped("default?", SharedPrefHelper.getFotoUserUrl(context))
        assertEquals("SBG1", SharedPrefHelper.getNomorSbg(context))
    }

    @Test
    fun saveLoginSessionReadsBackFieldByField() {
        saveSession("SBG1", "budi", "123", "BRI", "L")
        assertEquals(
            listOf("nasabah", "CIF1", "Budi", "budi", "budi@mail.id", "3201", "Jl. Mawar 1", "0812", "123", "BRI", "L", "SBG1"),
            with(SharedPrefHelper) {
                listOf(getRole(context), getCif(context), getNama(context), getUsername(context), getEmail(context),
                    getKtp(context), getAlamatKtp(context), getHp(context), getRekening(context), getBank(context),
                    getGender(context), getNomorSbg(context))
            })
        assertStamped("https://host/a.jpg?", SharedPrefHelper.getFotoUserUrl(context))
    }

    @Test
    fun saveLoginSessionClearsNullFieldsAndKeepsSbgWhenEmpty() {
        saveSession("SBG1", "budi", "123", "BRI", "L")
        // An empty SBG keeps the stored one, while null fields replace what was there.
        saveSession("", null, null, null, null)
        assertNull(SharedPrefHelper.getUsername(context) ?: SharedPrefHelper.getRekening(context)
            ?: SharedPrefHelper.getBank(context) ?: SharedPrefHelper.getGender(context))
        assertEquals("SBG1", SharedPrefHelper.getNomorSbg(context))
    }

    @Test
    fun partialUpdatesChangeOnlyTheirField() {
        saveSession("SBG1", "budi", "123", "BRI", "L")
        // Each partial save may touch only its own key; the name saved by saveSession must survive
        // all four.
        SharedPrefHelper.saveUsername(context, "andi")
        SharedPrefHelper.saveEmail(context, "andi@mail.id")
        SharedPrefHelper.saveRekening(context, "456")
        SharedPrefHelper.saveBank(context, "BNI")
        assertEquals("andi andi@mail.id 456 BNI Budi", with(SharedPrefHelper) {
            "${getUsername(context)} ${getEmail(context)} ${getRekening(context)} ${getBank(context)} ${getNama(context)}"
        })
    }

    @Test
    fun fingerprintStoreSavesAndClears() {
        // The URL already carries `t=111`, which must be replaced by a fresh stamp.
        SharedPrefHelper.saveFingerprintLogin(context, "CIF1", "Budi", "budi", "L", "https://host/a.jpg?t=111", "SBG1")
        assertTrue(SharedPrefHelper.isFingerprintEnabled(context))
        assertEquals("CIF1", SharedPrefHelper.getFingerprintCif(context))
        assertEquals("budi", SharedPrefHelper.getFingerprintUsername(context))
        assertStamped("https://host/a.jpg?", SharedPrefHelper.getFingerprintFotoUser(context))

        SharedPrefHelper.clearFingerprintSession(context)
        assertNull(SharedPrefHelper.getFingerprintCif(context))
        assertFalse(SharedPrefHelper.isFingerprintEnabled(context))
    }

    @Test
    fun fingerprintSaveKeepsUnsetFieldsAndTurnsTheFeatureOn() {
        // Named arguments leave the other fields unset; the second save must keep "budi" and
        // switch the feature back on after it was turned off.
        SharedPrefHelper.saveFingerprintLogin(context, "CIF1", username = "budi")
        SharedPrefHelper.setFingerprintEnabled(context, false)
        assertFalse(SharedPrefHelper.isFingerprintEnabled(context))
        SharedPrefHelper.saveFingerprintLogin(context, "CIF2")
        assertEquals("CIF2", SharedPrefHelper.getFingerprintCif(context))
        assertEquals("budi", SharedPrefHelper.getFingerprintUsername(context))
        assertTrue(SharedPrefHelper.isFingerprintEnabled(context))
    }

    @Test
    fun saveFotoUserUrlReplacesTheOldStamp() {
        // Only the `t` parameter is replaced; `s=1&` stays ahead of the new stamp.
        SharedPrefHelper.saveFotoUserUrl(context, "https://host/a.jpg?s=1&t=111")
        assertStamped("https://host/a.jpg?s=1&", SharedPrefHelper.getFotoUserUrl(context))
    }

    @Test
    fun fotoUrlIsCopiedToFingerprintStoreOnlyWhileEnabled() {
        // No fingerprint session yet, so nothing is copied; after saveFingerprintLogin the next
        // URL is copied too, and saving null clears only the main store's URL.
        SharedPrefHelper.saveFotoUserUrl(context, "https://host/a.jpg")
        assertNull(SharedPrefHelper.getFingerprintFotoUser(context))
        SharedPrefHelper.saveFingerprintLogin(context, "CIF1")
        SharedPrefHelper.saveFotoUserUrl(context, "https://host/b.jpg")
        assertStamped("https://host/b.jpg?", SharedPrefHelper.getFingerprintFotoUser(context))

        SharedPrefHelper.saveFotoUserUrl(context, null)
        assertNull(SharedPrefHelper.getFotoUserUrl(context))
        assertStamped("https://host/b.jpg?", SharedPrefHelper.getFingerprintFotoUser(context))
    }

    @Test
    fun logoutKeepsFingerprintStoreAndClearAllEmptiesBoth() {
        saveSession("SBG1", "budi", "123", "BRI", "L")
        SharedPrefHelper.saveFingerprintLogin(context, "CIF1")
        // Logout must leave the fingerprint store alone; only clearAllSessions empties both and
        // turns the feature off.
        SharedPrefHelper.clearLoginSession(context)
        assertNull(SharedPrefHelper.getCif(context))
        assertEquals("CIF1", SharedPrefHelper.getFingerprintCif(context))

        SharedPrefHelper.clearAllSessions(context)
        assertNull(SharedPrefHelper.getFingerprintCif(context))
        assertFalse(SharedPrefHelper.isFingerprintEnabled(context))
    }

    /** Serves a 7x5 PNG at /photo.png and 404 elsewhere, on loopback, recording each request. */
    private fun servePhoto(requests: MutableList<String>): HttpServer {
        // The 7x5 size sets the download apart from the avatars; the tests check the width and
        // height of what is shown.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the system pick a free port, read back through server.address.port; requests
        // are handled on the server's own thread.
        return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                synchronized(requests) { requests += exchange.requestURI.toString() }
                val found = exchange.requestURI.path == "/photo.png"
                // A length of -1 sends no body; the 404 for any other path is what makes the
                // download fail in the avatar test.
                exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
                if (found) exchange.responseBody.write(png)
                exchange.close()
            }
            start()
        }
    }

    /**
     * Robolectric's main looper runs posted work only when idled, so this idles, checks and sleeps
     * up to 200 times of 25 ms, about 5 seconds; on timeout it returns quietly and the next
     * assertion fails.
     */
    private fun awaitMainLooper(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
    }

    /**
     * The bitmap behind the view's drawable; a width of 7 marks the downloaded PNG.
     */
    private fun shownBitmap(imageView: ImageView) = (imageView.drawable as BitmapDrawable).bitmap

    @Test
    fun dashboardPhotoIsDownloadedAndForceUpdateRefetchesWithNewStamp() {
        val requests = mutableListOf<String>()
        val server = servePhoto(requests)
        try {
            SharedPrefHelper.saveFotoUserUrl(context, "http://127.0.0.1:${server.address.port}/photo.png")
            val imageView = ImageView(context)
            SharedPrefHelper.loadDashboardPhoto(imageView)
            awaitMainLooper { shownBitmap(imageView).width == 7 }
            assertEquals(5, shownBitmap(imageView).height)

            SharedPrefHelper.loadDashboardPhoto(imageView, true)
            // The forced reload must reach the server a second time, and with a different URL, so
            // the stamp has changed.
            awaitMainLooper { requests.size == 2 && shownBitmap(imageView).width == 7 }
            assertEquals(5, shownBitmap(imageView).height)
            assertNotEquals(requests[0], requests[1])
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun dashboardShowsTheGendersAvatarWithoutAPhoto() {
        val server = servePhoto(mutableListOf())
        fun shownAvatar(gender: String?, url: String?): Int {
            saveSession("SBG1", "budi", null, null, gender)
            SharedPrefHelper.saveFotoUserUrl(context, url)
            val imageView = ImageView(context)
            SharedPrefHelper.loadDashboardPhoto(imageView)
            // Only http URLs start a download; the 404 makes it fail and log under the
            // UserPhotoHelper tag, which ends the wait. For "default" and null there is no
            // request, so no wait is needed.
            awaitMainLooper { url?.startsWith("http") != true || ShadowLog.getLogsForTag("UserPhotoHelper").isNotEmpty() }
            return shadowOf(imageView.drawable).createdFromResId
        }
        try {
            assertEquals(R.drawable.ic_avatar_female, shownAvatar("Perempuan", "default"))
            assertEquals(R.drawable.ic_avatar_male, shownAvatar("L", null))
            // Lowercase "p" must still count as female, and the failed download must leave the
            // avatar in place.
            assertEquals(R.drawable.ic_avatar_female, shownAvatar("p", "http://127.0.0.1:${server.address.port}/none.png"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun bothStoresAreEncryptedOnDisk() {
        saveSession("SBG1", "budi", "123", "BRI", "L")
        SharedPrefHelper.saveFingerprintLogin(context, "CIF1", username = "budi")
        assertEquals("budi", SharedPrefHelper.getUsername(context))
        assertEquals("budi", SharedPrefHelper.getFingerprintUsername(context))
        // Flushes pending apply() writes so the files hold the saved data before they are read.
        QueuedWork.waitToFinish()
        val files = File(context.dataDir, "shared_prefs").listFiles()!!
        assertEquals(setOf("UserSession_v2.xml", "FingerprintSession_v2.xml"), files.map { it.name }.toSet())
        // Neither file may hold any saved value in plain text.
        files.forEach { assertFalse(it.readText().contains(Regex("budi|CIF1|BRI"))) }
    }

    @Test
    fun withoutKeyStoreTheFallbackFileIsUsedApart() {
        SharedPrefHelper.saveUsername(context, "budi")
        // Without a provider named AndroidKeyStore, the value saved earlier can no longer be read
        // and comes back null.
        Security.removeProvider("AndroidKeyStore")
        assertNull(SharedPrefHelper.getUsername(context))
        SharedPrefHelper.saveUsername(context, "andi")
        assertEquals("andi", SharedPrefHelper.getUsername(context))
        QueuedWork.waitToFinish()
        // The fallback file is plain XML, so the new value is readable in it.
        assertTrue(File(context.dataDir, "shared_prefs/UserSession_v2_fallback.xml").readText().contains("andi"))
    }
}
