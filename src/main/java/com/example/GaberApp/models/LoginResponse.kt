package com.example.GaberApp.models

/**
 * The login API's response; SharedPrefHelper.saveFullSession reads its user. Any field may come
 * back null from the API.
 */
class LoginResponse {
    data class User(
        val role: String? = null,
        val cif: String? = null,
        val nama: String? = null,
        val username: String? = null,
        val email: String? = null,
        val no_ktp: String? = null,
        val alamat_ktp: String? = null,
        val no_hp: String? = null,
        val no_rekening: String? = null,
        val nama_bank: String? = null,
        val gender: String? = null,
        val foto_user: String? = null
    )
}
