package uy.ixtera.multimedios.model;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.annotations.RushIgnore;

import com.mercadopago.model.Setting;

import java.util.List;

/**
 * A MercadoPago payment method of a supported type, stored through RushORM. Callers compare
 * getId() with the provider's method id, so the provider id (e.g. "visa") is used as the RushORM
 * row id: saving the same method again replaces its row, and getId() gives the provider id on
 * rows read back too. RushORM cannot store the two list fields, so they live only in memory.
 */
public class PaymentMethodAvailable extends RushObject {

    @RushIgnore
    private List<String> additionalInfoNeeded;
    private String name;
    private String paymentTypeId;
    @RushIgnore
    private List<Setting> settings;

    public PaymentMethodAvailable() {

    }

    /**
     * RushORM must be initialised (Utils.rushInit) before this runs.
     */
    public PaymentMethodAvailable(List<String> additionalInfoNeeded, String id, String name, String paymentTypeId,
                                  List<Setting> settings) {
        this.additionalInfoNeeded = additionalInfoNeeded;
        this.name = name;
        this.paymentTypeId = paymentTypeId;
        this.settings = settings;
        RushCore.getInstance().registerObjectWithId(this, id);
    }
}
