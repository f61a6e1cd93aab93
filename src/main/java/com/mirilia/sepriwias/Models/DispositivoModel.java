/*
 * Holds four public, mutable strings set by one constructor without checks; the constructor takes
 * id as its last argument, not its first.
 */
package com.mirilia.sepriwias.Models;

public class DispositivoModel {

    public String id;
    public String codigo;
    public String ubicacion;
    public String tipo;

    public DispositivoModel(String codigo, String tipo, String ubicacion, String id) {
        this.codigo = codigo;
        this.ubicacion = ubicacion;
        this.tipo = tipo;
        this.id = id;
    }
}
