package es.zensavia.transport.refresh;

import es.zensavia.transport.Dispatcher;

public class Refresher {

    public void refresh() {
        Dispatcher.dispatch();
    }
}
