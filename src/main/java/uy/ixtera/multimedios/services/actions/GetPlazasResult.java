package uy.ixtera.multimedios.services.actions;

import java.util.ArrayList;
import java.util.List;

import uy.ixtera.multimedios.model.ParkingState;
import uy.ixtera.multimedios.model.Plaza;

public class GetPlazasResult extends BaseResult {

    private List<Plaza> plazas;

    /**
     * The spots whose estado is FREE; a spot with a missing or unknown estado is left out.
     */
    public List<Plaza> getFrees() {
        List<Plaza> frees = new ArrayList<>();
        if (plazas == null) {
            return frees;
        }
        for (Plaza plaza : plazas) {
            try {
                if (plaza.getParkingState() == ParkingState.FREE) {
                    frees.add(plaza);
                }
            } catch (RuntimeException ignored) {
                // ParkingState.valueOf rejects a null or unknown estado
            }
        }
        return frees;
    }
}
