/*
 * Holds one mutable string that the getter and setter expose as a backup name.
 */
package com.quatenex.sicronizarproduto;

public class DomBackupItem {
    private String item;

    public DomBackupItem(String item) {
        this.item = item;
    } 

    public String getNomeBackup() {
        return item;
    }

    public void setNomeBackup(String item) {
        this.item = item;
    }
}
