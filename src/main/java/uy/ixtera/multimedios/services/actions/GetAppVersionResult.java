package uy.ixtera.multimedios.services.actions;

/**
 * bloqueada: this version may no longer be used; forzosa: the update is mandatory; urlDescarga
 * comes without a scheme.
 */
public class GetAppVersionResult extends BaseResult {

    public Version version;

    public static class Version {
        public boolean bloqueada;
        public boolean forzosa;
        public String mensaje;
        public String urlDescarga;
    }
}
