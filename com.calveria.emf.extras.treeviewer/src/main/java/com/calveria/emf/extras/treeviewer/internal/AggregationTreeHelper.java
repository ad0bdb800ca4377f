/*
 * Flags item provider classes whose children are not contained, in the EMF sense, by the value the
 * children were produced for. Each offending class is recorded in a static set and logged at debug
 * level once.
 */
package com.calveria.emf.extras.treeviewer.internal;

import com.calveria.emf.extras.treeviewer.ItemProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;

public class AggregationTreeHelper {

    public final static Log log = LogFactory.getLog(AggregationTreeHelper.class);
    public static Log getLog() {
        return log;
    }
    /**
     * Shared static state that grows for the life of the class, so each provider class is reported
     * at most once.
     */
    public static Set<Class<? extends ItemProvider>> conspicuousItemProviders = new HashSet<Class<? extends ItemProvider>>();

    /**
     * Returns at once if any argument is null. Children that are not EObjects are skipped.
     */
    public static void analyze(Class<? extends ItemProvider> itemProviderClass, Object delegateValue, List<Object> delegateChildren) {
        if(itemProviderClass == null || delegateChildren == null || delegateValue == null) return;
        for(Object delegateChild : delegateChildren) {
            if(delegateChild instanceof EObject) {
                EObject child = (EObject)delegateChild;
                EObject container = child.eContainer();
                // Identity check against eContainer, so a child held by another object, or a root
                // object with no container, marks the class.
                if(container != delegateValue) {

                    // Checking the set first keeps repeated offenders from being logged again.
                    if(!conspicuousItemProviders.contains(itemProviderClass)) {
                        conspicuousItemProviders.add(itemProviderClass);
                        log.debug(itemProviderClass.getCanonicalName() + " does not follow the aggregation tree.");
                    }
                }
            }
        }
    }
}
