/*
 * Wraps one raw line, such as "789;12,50", which DialogoOnItemFile splits on ';' to get a code.
 */
package com.quatenex.sicronizarproduto;

public class DomNoItem {
    private String linha;

    public DomNoItem(String linha) {
        this.linha = linha;
    }

    public String getCodigoProduto() {
        return linha;
    }

    public void setCodigoProduto(String linha) {
        this.linha = linha;
    }
}
