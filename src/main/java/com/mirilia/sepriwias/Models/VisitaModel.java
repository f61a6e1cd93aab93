/*
 * Holds three public, mutable strings copied straight from the constructor arguments in declared
 * order.
 */
package com.mirilia.sepriwias.Models;

public class VisitaModel {

    public String id;
    public String cliente;
    public String fecha;

    public VisitaModel(String id, String cliente, String fecha) {
        this.id = id;
        this.cliente = cliente;
        this.fecha = fecha;
    }
}
