/*
 * Marks the ConfModule that Datas.findSystemParameter searches for system parameters.
 */
package satis.xmlconf;

public class MainModule extends ConfModule {

    public MainModule() {
        super();
    }

}
