/*
 * Keeps a signed-in user's profile and a separate fingerprint-login profile in two encrypted
 * key-value stores, which are reopened through getEncryptedPrefs on each call rather than cached.
 * saveFullSession turns a login response into non-null strings and a photo address, then hands
 * them to saveLoginSession, which writes the profile and routes the photo through saveFotoUserUrl.
 * saveFotoUserUrl stamps the photo address with a fresh t= timestamp and copies it into the
 * fingerprint store only while the fingerprint flag is set. Because saveFingerprintLogin is what
 * sets that flag, later photo updates reach the fingerprint copy only after it has run.
 * loadDashboardPhoto reads the stored photo and gender back and passes them to UserPhotoHelper.
 */
package com.example.GaberApp.helpers

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.ImageView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.example.GaberApp.models.LoginResponse

/**
 * Stateless singleton: every read and write goes straight to the preference files, so values
 * survive process restarts and are shared by all callers.
 */
object SharedPrefHelper {

    /* -----------------------------------------
     * CONFIG
     * ---------------------------------------*/
    private const val PREF_LOGIN = "UserSession_v2"
    /**
     * Two separate files, so clearing the login session leaves fingerprint data intact and the
     * reverse.
     */
    private const val PREF_FINGERPRINT = "FingerprintSession_v2"

    private const val KEY_CIF = "cif"
    private const val KEY_SBG = "no_sbg"
    private const val KEY_NAMA = "nama"
    private const val KEY_USERNAME = "username"
    private const val KEY_EMAIL = "email"
    private const val KEY_KTP = "no_ktp"
    private const val KEY_ALAMAT = "alamat_ktp"
    private const val KEY_HP = "no_hp"
    private const val KEY_REKENING = "no_rekening"
    private const val KEY_BANK = "nama_bank"
    private const val KEY_GENDER = "gender"
    private const val KEY_POTO_USER = "foto_user"
    private const val KEY_ROLE = "role"
    private const val KEY_UNREAD_NOTIF = "unread_notif"

    /**
     * The enabled flag is the switch that saveFotoUserUrl checks before mirroring a new photo into
     * the fingerprint store.
     */
    private const val KEY_FP_ENABLED = "fp_enabled"
    private const val KEY_FP_CIF = "fp_cif"
    private const val KEY_FP_POTO_USER = "fp_foto_user"
    private const val KEY_FP_SBG = "fp_sbg"
    private const val KEY_FP_USERNAME = "fp_username"
    private const val KEY_FP_NAMA = "fp_nama"
    private const val KEY_FP_GENDER = "fp_gender"

    /**
     * Builds an AES256-GCM master key, then opens the encrypted file with deterministic key-name
     * encryption, so the same key name maps to the same stored entry, and GCM value encryption.
     */
    private fun getEncryptedPrefs(context: Context, fileName: String): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                fileName,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e("SharedPrefHelper", "Error creating EncryptedSharedPreferences", e)
            // On any exception, a plain private file named with a _fallback suffix is returned
            // instead. Entries in it are separate from the encrypted file, so a read from one file
            // does not see writes made to the other.
            context.getSharedPreferences("${fileName}_fallback", Context.MODE_PRIVATE)
        }
    }

    private fun getPrefs(context: Context) = getEncryptedPrefs(context, PREF_LOGIN)

    private fun getFingerprintPrefs(context: Context) = getEncryptedPrefs(context, PREF_FINGERPRINT)

    /* ---------------------------------------------------------------------
     * SAVE LOGIN SESSION (LENGKAP)
     * -------------------------------------------------------------------*/
    fun saveLoginSession(
        context: Context,
        role: String,
        cif: String,
        sbg: String? = null,
        nama: String,
        username: String?,
        email: String,
        ktp: String,
        alamatKtp: String,
        hp: String,
        rekening: String?,
        namaBank: String?,
        gender: String?,
        fotoUser: String?
    ) {
        // All profile fields go into one editor batch. That batch is applied separately from the
        // photo edit done afterwards.
        val prefs = getPrefs(context)
        prefs?.edit()?.apply {
            putString(KEY_ROLE, role)
            putString(KEY_CIF, cif)
            // SBG is written only when non-empty. Passing null or "" keeps whatever SBG an earlier
            // session stored.
            if (!sbg.isNullOrEmpty()) {
                putString(KEY_SBG, sbg)
            }
            putString(KEY_NAMA, nama)
            // For nullable values, putString with null removes the key, so a later getter returns
            // null rather than a stale value.
            putString(KEY_USERNAME, username)
            putString(KEY_EMAIL, email)
            putString(KEY_KTP, ktp)
            putString(KEY_ALAMAT, alamatKtp)
            putString(KEY_HP, hp)
            putString(KEY_REKENING, rekening)
            putString(KEY_BANK, namaBank)
            putString(KEY_GENDER, gender)
            // apply() updates the in-memory copy at once and writes to disk asynchronously, with
            // no result or error reported.
            apply()
        }

        // Save foto via unified function (also syncs fingerprint prefs)
        saveFotoUserUrl(context, fotoUser)
    }

    /* ---------------------------------------------------------------------
     * GETTERS — LOGIN SESSION UTAMA
     * -------------------------------------------------------------------*/
    fun getRole(context: Context): String? = getPrefs(context)?.getString(KEY_ROLE, null)
    /**
     * Each getter returns null when the key is absent, for example before any login or after
     * clearLoginSession.
     */
    fun getCif(context: Context): String? = getPrefs(context)?.getString(KEY_CIF, null)
    fun getNama(context: Context): String? = getPrefs(context)?.getString(KEY_NAMA, null)
    fun getUsername(context: Context): String? = getPrefs(context)?.getString(KEY_USERNAME, null)
    fun getEmail(context: Context): String? = getPrefs(context)?.getString(KEY_EMAIL, null)
    fun getKtp(context: Context): String? = getPrefs(context)?.getString(KEY_KTP, null)
    fun getAlamatKtp(context: Context): String? = getPrefs(context)?.getString(KEY_ALAMAT, null)
    fun getHp(context: Context): String? = getPrefs(context)?.getString(KEY_HP, null)
    fun getRekening(context: Context): String? = getPrefs(context)?.getString(KEY_REKENING, null)
    fun getBank(context: Context): String? = getPrefs(context)?.getString(KEY_BANK, null)
    fun getGender(context: Context): String? = getPrefs(context)?.getString(KEY_GENDER, null)
    fun getNomorSbg(context: Context): String? = getPrefs(context)?.getString(KEY_SBG, null)

    /* ---------------------------------------------------------------------
     * SETTERS — UPDATE PARTIAL
     * -------------------------------------------------------------------*/
    fun saveUsername(context: Context, username: String) =
        getPrefs(context)?.edit()?.putString(KEY_USERNAME, username)?.apply()

    /**
     * Partial setters overwrite a single key and leave every other session field untouched.
     */
    fun saveEmail(context: Context, email: String) =
        getPrefs(context)?.edit()?.putString(KEY_EMAIL, email)?.apply()

    fun saveRekening(context: Context, rekening: String) =
        getPrefs(context)?.edit()?.putString(KEY_REKENING, rekening)?.apply()

    fun saveBank(context: Context, namaBank: String) =
        getPrefs(context)?.edit()?.putString(KEY_BANK, namaBank)?.apply()

    /* ---------------------------------------------------------------------
     * FINGERPRINT SYSTEM
     * -------------------------------------------------------------------*/
    fun saveFingerprintLogin(
        context: Context,
        cif: String,
        nama: String? = null,
        username: String? = null,
        gender: String? = null,
        fotoUser: String? = null,
        sbg: String? = null
    ) {
        // The CIF is always overwritten. Each optional argument left null keeps the value stored
        // by an earlier call.
        getFingerprintPrefs(context)?.edit()?.apply {
            putString(KEY_FP_CIF, cif)

            if (nama != null) putString(KEY_FP_NAMA, nama)
            if (username != null) putString(KEY_FP_USERNAME, username)
            if (gender != null) putString(KEY_FP_GENDER, gender)

            // Samakan dengan logic foto di saveFotoUserUrl (Strip t=)
            val cleanUrl = fotoUser?.replace(Regex("[?&]t=\\d+"), "")
            // Trace: "a/p.jpg?t=5" is stripped to "a/p.jpg", has no "?", and becomes
            // "a/p.jpg?t=<now>"; "a/p.jpg?x=1&t=5" becomes "a/p.jpg?x=1&t=<now>".
            val versionedUrl = cleanUrl?.let {
                val sep = if (it.contains("?")) "&" else "?"
                "${it}${sep}t=${System.currentTimeMillis()}"
            }
            // With no photo given, the previously stored fingerprint photo stays.
            if (versionedUrl != null) putString(KEY_FP_POTO_USER, versionedUrl)

            if (sbg != null) putString(KEY_FP_SBG, sbg)

            // Enables the flag, so every later saveFotoUserUrl call also refreshes the fingerprint
            // photo.
            putBoolean(KEY_FP_ENABLED, true)
            apply()
        }
    }


    fun getFingerprintCif(context: Context): String? =
        getFingerprintPrefs(context)?.getString(KEY_FP_CIF, null)

    /**
     * Reports false when the flag was never written or the fingerprint store was cleared.
     */
    fun isFingerprintEnabled(context: Context): Boolean =
        getFingerprintPrefs(context)?.getBoolean(KEY_FP_ENABLED, false) ?: false

    /**
     * Turning the flag off keeps the stored fingerprint profile but stops photo mirroring.
     */
    fun setFingerprintEnabled(context: Context, enabled: Boolean) =
        getFingerprintPrefs(context)?.edit()?.putBoolean(KEY_FP_ENABLED, enabled)?.apply()

    /**
     * Removes every fingerprint entry, including the enabled flag.
     */
    fun clearFingerprintSession(context: Context) =
        getFingerprintPrefs(context)?.edit()?.clear()?.apply()

    fun getFingerprintFotoUser(context: Context): String? {
        return getFingerprintPrefs(context)?.getString(KEY_FP_POTO_USER, null)
    }

    fun getFingerprintUsername(context: Context): String? {
        return getFingerprintPrefs(context)?.getString(KEY_FP_USERNAME, null)
    }

    /* ---------------------------------------------------------------------
     * FOTO USER UNIFIED
     * -------------------------------------------------------------------*/
    fun saveFotoUserUrl(context: Context, fullUrl: String?) {
        // A null address removes only the login photo; the fingerprint copy is left as it was.
        if (fullUrl == null) {
            getPrefs(context)?.edit()?.remove(KEY_POTO_USER)?.apply()
            // Foto di fingerprint prefs tidak ikut dihapus
            return
        }

        // Bersihkan query ?t= lama agar tidak menumpuk, lalu pasang yang baru
        val cleanUrl = fullUrl.replace(Regex("[?&]t=\\d+"), "")
        // The new timestamp changes the address on each save, so an image loader keyed by the
        // address treats it as a new image.
        val versionedUrl = cleanUrl + (if (cleanUrl.contains("?")) "&" else "?") + "t=${System.currentTimeMillis()}"

        // Simpan ke Login Prefs
        getPrefs(context)?.edit()?.putString(KEY_POTO_USER, versionedUrl)?.apply()

        // Simpan juga ke Fingerprint Prefs jika fitur ini aktif
        if (isFingerprintEnabled(context)) {
            // Both stores end up with the identical stamped address only while the fingerprint
            // flag is on.
            getFingerprintPrefs(context)?.edit()?.putString(KEY_FP_POTO_USER, versionedUrl)?.apply()
        }
    }

    fun getFotoUserUrl(context: Context): String? =
        getPrefs(context)?.getString(KEY_POTO_USER, null)

    /* ---------------------------------------------------------------------
     * CLEAR SESSION
     * -------------------------------------------------------------------*/
    fun clearLoginSession(context: Context) =
        getPrefs(context)?.edit()?.clear()?.apply()

    /**
     * Clears both stores; the two clears do not depend on each other's order.
     */
    fun clearAllSessions(context: Context) {
        clearLoginSession(context)
        clearFingerprintSession(context)
    }

    /* ---------------------------------------------------------------------
     * SIMPLIFIED WRITE FUNCTION
     * -------------------------------------------------------------------*/
    fun saveFullSession(
        context: Context,
        user: LoginResponse.User,
        sbg: String?
    ) {
        // 1. Ambil nama file foto lalu susun URL server, atau "default"
        val photoUrl = user.foto_user?.let { url ->
            val fileName = url.substringAfterLast("/").takeIf { it.isNotBlank() }
            // Only the last path segment is kept and joined to the fixed upload path. For example,
            // "x/abc.png" gives ".../abc.png". A blank segment (such as a trailing slash) or a
            // null photo gives "default", which saveFotoUserUrl then stores as "default?t=<now>".
            fileName?.let { "https://pawnshop.example/uploads/foto_user/$it" } ?: "default"
        } ?: "default"

        // 2. Jika API mengirim null, pakai string kosong
        val safeRole = user.role ?: ""
        // Required string fields fall back to "". Username stays nullable, so a null username
        // removes the stored key.
        val safeCif = user.cif ?: ""
        val safeNama = user.nama ?: ""
        val safeUsername = user.username
        val safeEmail = user.email ?: ""
        val safeNoKtp = user.no_ktp ?: ""
        val safeAlamatKtp = user.alamat_ktp ?: ""
        val safeNoHp = user.no_hp ?: ""

        // 3. Eksekusi simpan session
        saveLoginSession(
            context = context,
            role = safeRole,
            cif = safeCif,
            sbg = sbg, // Bisa null
            nama = safeNama,
            username = safeUsername,
            email = safeEmail,
            ktp = safeNoKtp,
            alamatKtp = safeAlamatKtp,
            hp = safeNoHp,
            rekening = user.no_rekening,
            namaBank = user.nama_bank,
            gender = user.gender,
            fotoUser = photoUrl
        )
    }

    /* ---------------------------------------------------------------------
     * SIMPLIFIED READ FUNCTION
     * -------------------------------------------------------------------*/

    fun loadDashboardPhoto(imageView: ImageView, forceUpdate: Boolean = false) {
        val context = imageView.context
        val fotoUrl = getFotoUserUrl(context) // Mengambil dari KEY_POTO_USER
        val gender = getGender(context)

        // Re-stamping forces a fresh address before loading. If no photo is stored,
        // saveFotoUserUrl removes the key and null is passed on.
        if (forceUpdate) {
            // Perbarui ?t= lalu muat ulang dengan URL yang baru disimpan
            saveFotoUserUrl(context, fotoUrl)
            // Reads the store again to pick up the address just stamped, rather than the earlier
            // value held in fotoUrl.
            UserPhotoHelper.loadUserPhoto(imageView, getFotoUserUrl(context), gender, true)
        } else {
            // Uses the stored address unchanged, so a previously loaded image for that address may
            // be reused.
            UserPhotoHelper.loadUserPhoto(imageView, fotoUrl, gender, false)
        }
    }
}
