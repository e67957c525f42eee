/*
 * Holds one mutable string, exposed by its getter and setter as a product name.
 */
package com.quatenex.sicronizarproduto;

public class DomOfertaItem {
    private String linha;

    public DomOfertaItem(String linha) {
        this.linha = linha;
    } 

    public String getNomeProduto() {
        return linha;
    }

    public void setNomeProduto(String linha) {
        this.linha = linha;
    }
}
