/*
 * Holds three public strings and an Android Uri, stored exactly as the constructor receives them,
 * with no checks.
 */
package com.mirilia.sepriwias.Models;

import android.net.Uri;

public class MemoriaTecnica {

    public String id;
    public String comentario;
    public String fecha;
    public Uri foto;

    public MemoriaTecnica(String id, String comentario, String fecha, Uri foto) {
        this.id = id;
        this.comentario = comentario;
        this.fecha = fecha;
        this.foto = foto;
    }
}
