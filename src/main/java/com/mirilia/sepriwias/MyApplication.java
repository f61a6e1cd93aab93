/*
 * Static fields hold session values for the whole process; Tecnico reads username and
 * BackgroundLogin writes latitud and longitud.
 */
package com.mirilia.sepriwias;

import android.app.Application;

public class MyApplication extends Application {
    public static String username = "";
    public static String tipoUsuario = "";
    public static String password = "";
    public static String latitud = "";
    public static String longitud = "";
}
