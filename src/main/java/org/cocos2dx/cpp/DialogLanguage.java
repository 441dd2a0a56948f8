/*
 * Holds one locale's rating-dialog title and button label, as stored in GameRate's table.
 */
package org.cocos2dx.cpp;

class DialogLanguage {
    String title = "";
    String btn = "";

    public DialogLanguage(String title, String btn) {
        this.title = title;
        this.btn = btn;
    }
}
