package ai.daltenor.studio.helper;

import ai.daltenor.studio.helper.ime.ImeMarker;

/** One request of a session, run on its lane; the reply goes back on the same connection. */
public final /* synthetic */ class Helper$$ExternalSyntheticLambda25 {
    public final /* synthetic */ Helper f$0;
    public final /* synthetic */ Connection f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ ImeMarker f$4;

    public /* synthetic */ Helper$$ExternalSyntheticLambda25(Helper helper, Connection connection, Object id, String method, ImeMarker params) {
        this.f$0 = helper;
        this.f$1 = connection;
        this.f$2 = id;
        this.f$3 = method;
        this.f$4 = params;
    }

    public final void invoke() {
        this.f$0.run(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
