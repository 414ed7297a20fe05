package uy.ixtera.multimedios.services.actions;

/**
 * A wrong or expired PIN still comes with status 0; these fields tell the outcome.
 */
public class ValidateCodeResult extends BaseResult {

    private boolean validationSuccessfully;
    private boolean pinExpiro;
    private String message;

    public boolean isValidationSuccessful() {
        return validationSuccessfully;
    }

    public boolean isPinExpiro() {
        return pinExpiro;
    }

    public String getMessage() {
        return message;
    }
}
