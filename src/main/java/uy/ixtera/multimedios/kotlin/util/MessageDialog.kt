package uy.ixtera.multimedios.kotlin.util

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import uy.ixtera.multimedios.databinding.DialogErrorMessageBinding

object MessageDialog {

    private lateinit var bindingErrorMessage: DialogErrorMessageBinding
    private lateinit var dialog: AlertDialog

    fun createDialogErrorMessage(title: String, hint: String, context: Context) {
        //creamos un AlertDialog
        val dialogbuilder = AlertDialog.Builder(context)
        // Inflated without a parent, because the dialog becomes its container once the view is
        // set.
        bindingErrorMessage =
            DialogErrorMessageBinding.inflate(LayoutInflater.from(context), null, false)
        //data
        //Coloca datos en el textview
        bindingErrorMessage.errorMessageTitleTv.text = title
        bindingErrorMessage.errorMessageHintTv.text = hint
        //layout
        val viewError = bindingErrorMessage.root
        //seteamos la vista creada al alert dialog
        dialogbuilder.setView(viewError)
        // Not cancelable, so back and outside touches do nothing; the close button below is the
        // only way out.
        dialogbuilder.setCancelable(false)
        //creamos el dialog para mostrarlo
        dialog = dialogbuilder.create()
        dialog.show()
        //event click: closes this dialog, not a newer one shown meanwhile
        val shown = dialog
        bindingErrorMessage.errorMessageCloseBtn.setOnClickListener {
            shown.dismiss()
        }
    }
}
