package st.ata.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Wraps an object so every call through its interfaces logs how long it took. Timing is on only
 * when the system property named by the switch is "true" (e.g. -DdocumentManagerTimingOut=true);
 * otherwise the object itself is handed back.
 */
public final class TimingProxy implements InvocationHandler {
    private static final Logger LOGGER = Logger.getLogger(TimingProxy.class.getName());

    private final Object mTarget;
    private final String mTag;

    private TimingProxy(Object target, String tag) {
        mTarget = target;
        mTag = tag;
    }

    /**
     * A proxy implementing all of target's interfaces that logs "tag method ms" for each call,
     * or target itself when the switch is off.
     */
    public static Object newInstance(Object target, String tag, String switchName) {
        if (!Boolean.getBoolean(switchName)) return target;
        ArrayList ifs = new ArrayList();
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            Class[] a = c.getInterfaces();
            for (int i = 0; i < a.length; i++) {
                if (!ifs.contains(a[i])) ifs.add(a[i]);
            }
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                (Class[]) ifs.toArray(new Class[ifs.size()]), new TimingProxy(target, tag));
    }

    /** Calls the target and logs the time the call took. */
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        long start = System.nanoTime();
        try {
            return m.invoke(mTarget, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            LOGGER.info(mTag + " " + m.getName() + " " + (System.nanoTime() - start) / 1000000 + " ms");
        }
    }
}
