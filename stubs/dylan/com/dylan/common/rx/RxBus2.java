// Stand-in for the com.dylan common library (not served by any registry): the app's event bus, delivering on the main thread.
package com.dylan.common.rx;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxBus2 {
    private static final RxBus2 DEFAULT = new RxBus2();
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus2 getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        if (event != null) bus.onNext(event);
    }

    public <T> Disposable register(Class<T> type, Consumer<? super T> onNext) {
        return bus.ofType(type).observeOn(AndroidSchedulers.mainThread()).subscribe(onNext);
    }

    public <T> CompositeDisposable register(Class<T> type, Consumer<? super T> onNext, CompositeDisposable disposables) {
        if (disposables == null) disposables = new CompositeDisposable();
        disposables.add(register(type, onNext));
        return disposables;
    }

    public void unregister(CompositeDisposable disposables) {
        if (disposables != null) disposables.clear();
    }
}
