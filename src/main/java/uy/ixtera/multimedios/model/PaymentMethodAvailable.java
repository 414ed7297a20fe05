package uy.ixtera.multimedios.model;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.annotations.RushIgnore;

import com.mercadopago.model.Setting;

import java.util.List;

/**
 * A MercadoPago payment method of a supported type, stored through RushORM so it is known
 * without asking the provider again. RushORM cannot store the two list fields, so they live only
 * in memory and are null on rows read back.
 */
public class PaymentMethodAvailable extends RushObject {

    @RushIgnore
    private List<String> additionalInfoNeeded;
    private String id;
    private String name;
    private String paymentTypeId;
    @RushIgnore
    private List<Setting> settings;

    public PaymentMethodAvailable() {

    }

    public PaymentMethodAvailable(List<String> additionalInfoNeeded, String id, String name, String paymentTypeId,
                                  List<Setting> settings) {
        this.additionalInfoNeeded = additionalInfoNeeded;
        this.id = id;
        this.name = name;
        this.paymentTypeId = paymentTypeId;
        this.settings = settings;
    }

    /**
     * The provider's method id (e.g. "visa"), not RushORM's row id.
     */
    @Override
    public String getId() {
        return id;
    }
}
