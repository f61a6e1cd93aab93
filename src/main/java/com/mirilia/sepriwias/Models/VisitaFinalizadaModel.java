/*
 * Holds three public, mutable strings, assigned by the constructor in declared order without
 * checks.
 */
package com.mirilia.sepriwias.Models;

public class VisitaFinalizadaModel {

    public String id;
    public String cliente;
    public String tipo;


    public VisitaFinalizadaModel(String id, String cliente, String tipo) {
        this.id = id;
        this.cliente = cliente;
        this.tipo = tipo;
    }
}
