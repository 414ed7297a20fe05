/*
 * Takes a taxi id and an amount, lets the user pick one of the stored debit-card phones in a
 * spinner, and after a confirmation dialog starts BuyProcessActivity with the taxi data. onCreate
 * binds the views, sets up the toolbar, loads the phones and wires the clicks. onResume runs the
 * phone setup again and clears both fields. Phone setup needs Consts.paymentMethods: if it is
 * empty, MercadoPago is queried first, and its callback builds the spinner later.
 * selectDefaultPhone sets isThereDebitCard, which gates validatePaymentData, and the spinner
 * listener writes the chosen number to Utils.selectBuyPhoneNumber and SessionStore.
 */
package uy.ixtera.multimedios.kotlin

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import co.uk.rushorm.core.RushSearch

import com.mercadopago.adapters.ErrorHandlingCallAdapter
import com.mercadopago.core.MercadoPago
import com.mercadopago.model.ApiException
import com.mercadopago.model.PaymentMethod
import com.mercadopago.util.ApiUtil
import com.mercadopago.util.LayoutUtil

import retrofit2.Response

import uy.ixtera.multimedios.BuyProcessActivity
import uy.ixtera.multimedios.R
import uy.ixtera.multimedios.adapters.PhoneSpinnerAdapter
import uy.ixtera.multimedios.databinding.DialogConfirmPurchaseBinding
import uy.ixtera.multimedios.kotlin.util.MessageDialog
import uy.ixtera.multimedios.model.Phone
import uy.ixtera.multimedios.utils.Consts
import uy.ixtera.multimedios.utils.SessionStore
import uy.ixtera.multimedios.utils.Utils

class TaxiActivity : AppCompatActivity() {

    /**
     * Log tag built from the class name, used by the logging in selectDefaultPhone.
     */
    private val TAG= TaxiActivity::class.java.simpleName
    lateinit var payButton:TextView
    lateinit var taxiNumber: TextView
    lateinit var paymentAmount: TextView
    lateinit var paymentMethodImg: ImageView
    lateinit var toolbar: Toolbar
    lateinit var debitCard:Spinner
    lateinit var mPhonesAdapter: PhoneSpinnerAdapter
    /**
     * Set to true only when selectDefaultPhone finds at least one debit phone for the country;
     * while false, validatePaymentData stops at the no-debit-card alert.
     */
    var isThereDebitCard:Boolean=false
    lateinit var confirmPurchaseBinding: DialogConfirmPurchaseBinding
    /**
     * Kept as a field so the accept and cancel listeners can dismiss the dialog built in
     * createDialogConfirmPurchase.
     */
    private lateinit var dialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taxi)
        // Must run first, because every later step reads the lateinit views, and reading one
        // before assignment throws UninitializedPropertyAccessException.
        initViews()
        setupToolbar()
        setupDefaultPhone()
        onClick()
    }

    private fun initViews() {
        payButton=findViewById<TextView>(R.id.activity_text_pay_btn)
        taxiNumber=findViewById<TextView>(R.id.taxi_number_et)
        paymentAmount=findViewById<TextView>(R.id.payment_amount_et)
        paymentMethodImg=findViewById<ImageView>(R.id.payment_method_iv)
        toolbar=findViewById(R.id.activity_taxi_toolbar)
        debitCard=findViewById(R.id.debit_card_spinner)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // The action bar title is blanked, and the text is then set on the toolbar itself.
        if (supportActionBar != null) supportActionBar!!.setTitle("")
        toolbar.title =getString(R.string.activity_taxi_toolbar_title)
        toolbar.navigationIcon = getDrawable(R.drawable.ic_arrow_back_white_24dp)
    }

    private fun onClick(){
        payButton.setOnClickListener(View.OnClickListener {
            validatePaymentData()
        })
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Uses payment methods already held in Consts if there are any; otherwise it fetches them with
     * the public key chosen by country ("BR" or any other) and returns before the spinner exists.
     */
    private fun setupDefaultPhone() {
        val country = SessionStore.getCountry(this)
        if (Consts.paymentMethods != null && !Consts.paymentMethods.isEmpty()) {
            selectDefaultPhone()
        } else {
            if (country == "BR") {
                getPaymentMethodsAsync("YOUR_MERCADOPAGO_PUBLIC_KEY_BR", this)
            } else {
                getPaymentMethodsAsync("YOUR_MERCADOPAGO_PUBLIC_KEY", this)
            }
        }
    }

    /**
     * Reads phones from the Rush store, keeps those for the session's country, then keeps the
     * debit ones. If either filter leaves nothing, the spinner is hidden and paymentMethodImg is
     * shown instead.
     */
    private fun selectDefaultPhone() {
        var list_phone: List<Phone?>? = null
        list_phone =
            if (!Consts.isMPActive) {
                RushSearch().whereEqual("is_phone", true)
                    .groupBy("number")
                    .find(Phone::class.java)
            } else { //Aqui puede que vengan mp o celulares
                RushSearch().groupBy("number")
                    .groupBy("number")
                    .find(Phone::class.java)
            }

        var list_phone_country =
            Utils.setupCountryPhones(list_phone, this) //Filtrando el pais
        if (!list_phone_country.isEmpty()) {
            list_phone_country = Utils.setupDebitPhones(list_phone_country)
            if (!list_phone_country.isEmpty())
            {
                Log.i(TAG, "selectDefaultPhone: "+list_phone_country)
                // This flag, together with the adapter set below, is what lets validatePaymentData
                // cast selectedItem to Phone.
                isThereDebitCard=true
                debitCard.visibility= View.VISIBLE
                paymentMethodImg.visibility=View.GONE
                mPhonesAdapter = PhoneSpinnerAdapter(
                    this,
                    0,
                    list_phone_country
                )
                debitCard.adapter=mPhonesAdapter
                val default_phone = Phone.getDefault()
                if (default_phone != null) {
                    val phone = Utils.getDefaultPhone(this, default_phone)
                    if (phone != null)
                    {
                        // The default phone is marked selected, saved back to the store, and its
                        // number kept in Utils.fastBuyPhoneNumber.
                        phone.setSelected(true) //seteando seleccionado en el spinner
                        phone.save()
                        Utils.fastBuyPhoneNumber = phone.number
                        // Depends on Phone equality. A default phone that is not in the filtered
                        // list (a phone number among debit cards) starts the spinner on its first
                        // row, which then becomes the session's payment.
                        val index = list_phone_country.indexOf(phone).coerceAtLeast(0)
                        debitCard.setSelection(index)
                        // Applies the same index again from the view's message queue, after the
                        // adapter change has been processed, so the selection is not left at row
                        // 0.
                        debitCard.post { debitCard.setSelection(index) }
                    }
                }
                // A Spinner also reports its initial selection here, so the session phone is
                // written even if the user never touches the spinner.
                debitCard.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        val phone = mPhonesAdapter.getItem(position)
                        Utils.selectBuyPhoneNumber = phone?.number
                        SessionStore.setPhone(this@TaxiActivity, Utils.selectBuyPhoneNumber)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
            else{
                debitCard.visibility= View.GONE
                paymentMethodImg.visibility=View.VISIBLE
            }
        } else {
            debitCard.visibility= View.GONE
            paymentMethodImg.visibility=View.VISIBLE
        }
    }

    /**
     * Success filters the response to supported methods, stores them in Consts and SessionStore,
     * then builds the spinner. Failure falls back to the stored "PaymentMethods" preference if one
     * exists. Separately, it shows the refresh layout and a toast when there is no connection, so
     * both can happen on one failure.
     */
    fun getPaymentMethodsAsync(merchantPublicKey: String?, mActivity: Activity) {
        val mercadoPago = MercadoPago.Builder()
            .setContext(mActivity)
            .setPublicKey(merchantPublicKey)
            .build()
        mercadoPago.paymentMethods
            .enqueue(object : ErrorHandlingCallAdapter.MyCallback<List<PaymentMethod>> {
                override fun success(response: Response<List<PaymentMethod>>) {
                    Consts.paymentMethods = Utils.getSupportedPaymentMethods(response.body())
                    SessionStore.setPaymentMethods(mActivity, Consts.paymentMethods)
                    Log.i("TAG", "getPaymentMethodsAsync: " + Consts.paymentMethods.toString())
                    selectDefaultPhone()
                }

                override fun failure(apiException: ApiException) {
                    if(SessionStore.isPreferenceSet(mActivity,"PaymentMethods")) {
                        Consts.paymentMethods =
                            SessionStore.getPaymentMethods(mActivity)
                        selectDefaultPhone()
                    }
                    if(!ApiUtil.checkConnection(mActivity)) {
                        LayoutUtil.showRefreshLayout(mActivity)
                        Toast.makeText(mActivity, mActivity.getString(com.mercadopago.R.string.mpsdk_no_connection_message), Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Checks run in order and the first that fails shows an error dialog and stops. For example,
     * taxi "12" with amount "0" passes the two empty checks, and toInt gives 0, so the zero-amount
     * message is shown.
     */
    private fun validatePaymentData() {
        if(taxiNumber.text.isEmpty()){
            val title = getString(R.string.error_message_title_enter_data)
            val message = getString(R.string.error_message_hint_empty_taxi_id_number)
            MessageDialog.createDialogErrorMessage(title, message, this)
        }
        else if(paymentAmount.text.isEmpty()) {
            val title = getString(R.string.error_message_title_enter_data)
            val message = getString(R.string.error_message_hint_empty_payment_amout)
            MessageDialog.createDialogErrorMessage(title, message, this)
        }
        else if (paymentAmount.text.toString().toInt() == 0){
            val title = getString(R.string.error_message_title_enter_data)
            val message = getString(R.string.error_message_hint_payment_method_zero)
            MessageDialog.createDialogErrorMessage(title, message, this)
        }
        else if(!isThereDebitCard){
            val title = getString(R.string.error_message_title_alert)
            val message = getString(R.string.error_message_hint_no_debit_card_available)
            MessageDialog.createDialogErrorMessage(title, message, this)
        }
        else{
            // Reached only after isThereDebitCard is true, so the spinner has a Phone adapter at
            // this point.
            val phone=debitCard.selectedItem as Phone
            createDialogConfirmPurchase(phone,taxiNumber.text.toString(),paymentAmount.text.toString())
        }
    }

    /**
     * Fills the confirm dialog from the chosen phone's number and payment-method icon. Because the
     * dialog is not cancelable, only its two buttons close it.
     */
    private fun createDialogConfirmPurchase(phone: Phone,taxiId:String,cost:String) {
        val builder = AlertDialog.Builder(this)
        confirmPurchaseBinding= DialogConfirmPurchaseBinding.inflate(LayoutInflater.from(this),null,false)
        confirmPurchaseBinding.paymentMethodImgView.setBackgroundResource(Utils.getPaymentMethodResourceId(phone.getPayment_method()))
        confirmPurchaseBinding.cardNumberTv.setText(phone.number)
        confirmPurchaseBinding.taxiIdTv.setText(taxiId)
        confirmPurchaseBinding.costTv.setText(cost)
        builder.setView(confirmPurchaseBinding.root)
        builder.setCancelable(false)
        dialog= builder.create()
        dialog.show()

        confirmPurchaseBinding.acceptBtn.setOnClickListener {
            // The extras are read again from the input fields rather than taken from the taxiId
            // and cost parameters.
            val i = Intent(this, BuyProcessActivity::class.java)
            i.putExtra("isTaxiPurchase",true)
            i.putExtra("taxiId",taxiNumber.text.toString())
            i.putExtra("costTaxi",paymentAmount.text.toString())
            startActivity(i);
            dialog.dismiss()
        }

        confirmPurchaseBinding.cancelBtn.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun restartTaxiPaymentVariables(){
        taxiNumber.setText("");
        paymentAmount.setText("")
    }

    /**
     * onResume also runs right after onCreate, so on first start the phone setup runs twice. On
     * return from another screen, it reloads the phones and blanks the taxi id and amount.
     */
    override fun onResume() {
        super.onResume()
        setupDefaultPhone()
        restartTaxiPaymentVariables()
    }
}
