package com.fournova.appinstance;

/**
 * The application as Robolectric starts it for every test (it takes the "Test" class of the
 * app's Application): Retrofit is first used as on a device, where it tells the platform by the
 * VM name and answers on the main thread.
 */
public class TestT2ParkingApp extends T2ParkingApp {

    @Override
    public void onCreate() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }
}
