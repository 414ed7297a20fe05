package uy.ixtera.multimedios.kotlin.util

/**
 * Values here are compile-time constants, inlined where used, so edits need a rebuild of callers.
 */
object Constants {
    // URL de términos y condiciones de uso
    const val TERMS_URL = "http://www.terms-site.example/es/parking/terminosycondiciones.php"
}
