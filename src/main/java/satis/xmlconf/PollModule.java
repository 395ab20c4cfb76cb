/*
 * ConfModule subtype that Datas keeps in its poll list and finds by name.
 */
package satis.xmlconf;

public class PollModule extends ConfModule {

    public PollModule() {
        super();
    }

}
