/*
 * Wraps each model value shown in a tree together with an Item descriptor, so the same element can
 * appear with different labels, icons and children depending on where it sits in the tree. The
 * constructor picks the delegate item provider: a ContextItemProviderAdapter attached to the value
 * when the item's extends class matches it, otherwise the root adapter factory's content provider.
 * getChildren builds children from an optional Java ItemProvider or from the item's OCL content
 * query, adds nested category Items, and keeps childrenMap in step, creating wrappers for new
 * children and disposing vanished ones. Labels, images, text editing, commands and menu actions go
 * first to the lazily loaded Java ItemProvider, then fall back to item attributes, OCL label
 * arguments or the default EMF providers. The parent links form the chain used to find inherited
 * redefinitions and to gather category actions.
 */
package com.calveria.emf.extras.treeviewer;

import com.calveria.emf.extras.treeviewer.internal.AggregationTreeHelper;
import com.calveria.treeviewer.tree.Item;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.DelegatingWrapperItemProvider;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.IUpdateableItemText;
import org.eclipse.emf.edit.provider.IWrapperItemProvider;
import org.eclipse.emf.edit.provider.WrapperItemProvider;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ocl.OCL;
import org.eclipse.ocl.ecore.Constraint;
import org.eclipse.ocl.expressions.OCLExpression;
import org.eclipse.ocl.helper.OCLHelper;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;

/**
 * Since a given model element can display different properties depending on its
 * context, we sort of need to replicate the 'itemproviders' so that for a given
 * element, we may have several 'itemproviders'. This is what this wrapper item
 * provider does.
 */
public class ContextItemProvider extends DelegatingWrapperItemProvider implements IUpdateableItemText {

    protected static Log log = LogFactory.getLog(ContextItemProvider.class);

    /**
     * Descriptor that drives content, label, icon, Java class and extends for this wrapper. When
     * null, getUnfilteredChildren and getText fall back to the plain delegating behaviour. A
     * parent may assign it later through setItem.
     */
    protected Item item = null;
    /**
     * Cached result of getJavaItemProvider. It stays null until the first successful load, so a
     * failed or absent load is tried again on every call.
     */
    protected ItemProvider javaItemProvider;
    /**
     * Wrapper that created this one through createWrapper. getParent returns it when set and
     * otherwise asks the superclass.
     */
    protected ContextItemProvider parent = null;
    /**
     * Static, so the fallback image built by getDefaultImage is created once and shared by every
     * instance.
     */
    protected static Image  missingImage = null;

    /**
     * Constructor of the item provider.
     * 
     * @param delegateValue
     *        Value of the object to be displayed in the tree.
     * @param item
     *        Decoration of the object to be displayed in the tree.
     * @param owner
     *        Owner of the value.
     * @param feature
     *        Feature of the value.
     * @param index
     *        Index in the list of values.
     * @param adapterFactory
     *        Adapter factory used for delegation.
     */
    public ContextItemProvider(final Object delegateValue, final Item item, final Object owner, final EStructuralFeature feature, final int index, final AdapterFactory adapterFactory, final ContextItemProvider parent) {
        super(delegateValue, owner, adapterFactory);
        if (log.isDebugEnabled()) {
            log.debug("Creating a new ContextItemProvider: value=" + delegateValue + " item= " + item + " parent = " + parent);
        }
        // index and feature are assigned after super returns, so the superclass constructor sees
        // their default values.
        this.index = index;
        this.feature = feature;
        this.parent = parent;
        this.item = item;

        // This check comes after super and the debug log, so a null value gets that far but fails
        // here, before any delegate is resolved.
        if (delegateValue == null) {
            throw new IllegalArgumentException("value=null");
        }

        // Reinitialize the delegate if needed
        // A delegate item provider exists only in the case where the delegate Value is not null
        final Object wrappedValue = getDelegateValue();
        if (wrappedValue != null) {

            // Both this cast and the one in the adapter scan require adapterFactory to be a
            // TreeEditorItemProviderAdapterFactory. Any other factory raises ClassCastException
            // here.
            final Class<?> extended = getExtendedClass(item, (TreeEditorItemProviderAdapterFactory)adapterFactory);

            // An extension match needs a loadable extends class and a value that is an instance of
            // it. For example, extends naming an interface the value implements gives true; an
            // empty extends gives a null class and false.
            final boolean isItemAnExtension = ((extended != null) && extended.isInstance(wrappedValue));

            if (isItemAnExtension && (wrappedValue instanceof Notifier)) {

                final Notifier delegateValueAsNotifier = (Notifier)wrappedValue;

                // An existing ContextItemProviderAdapter delegate is kept. Any other delegate is
                // replaced by a new adapter bound to this value.
                if (delegateItemProvider == null || !(delegateItemProvider instanceof ContextItemProviderAdapter)) {
                    delegateItemProvider = new ContextItemProviderAdapter(adapterFactory, delegateValueAsNotifier);
                }

                // Scans the value's adapters so that at most one ContextItemProviderAdapter is
                // attached per target editor bundle. Bundles are compared by identity: two editors
                // with different bundles each attach their own adapter, while a second wrapper in
                // the same editor reuses the adapter already there.
                boolean hasAlreadyContextItemProviderAdapterForTargetBundle = false;
                for (final Adapter adapter : delegateValueAsNotifier.eAdapters()) {
                    if (adapter instanceof ContextItemProviderAdapter) {
                        if (((ContextItemProviderAdapter)adapter).getAdapterFactory() instanceof TreeEditorItemProviderAdapterFactory) {
                            final TreeEditorItemProviderAdapterFactory existingAdapterFactory = (TreeEditorItemProviderAdapterFactory)((ContextItemProviderAdapter)adapter).getAdapterFactory();
                            if (((TreeEditorItemProviderAdapterFactory)adapterFactory).getTargetEditorBundle() == existingAdapterFactory.getTargetEditorBundle()) {
                                hasAlreadyContextItemProviderAdapterForTargetBundle = true;
                                break;
                            }
                        }
                    }
                }
                if (!hasAlreadyContextItemProviderAdapterForTargetBundle) {
                    delegateValueAsNotifier.eAdapters().add((Adapter)delegateItemProvider);
                }


            } else {
                // With no extension match, or a value that is not a Notifier, delegation goes
                // through the root factory's structured content provider, as in standard EMF
                // wrappers.
                delegateItemProvider = getRootAdapterFactory().adapt(wrappedValue, IStructuredItemContentProvider.class);
            }
        }
    }

    /**
     * To get the extended class defined by an item with the specified extends
     * property.
     * 
     * @param item
     *        Item defining what the getExtendedClass is.
     * @param adapterFactory
     *        Adapter factory used for delegation.
     * 
     * @return Newly loaded class. Maybe <code>null</code> if it cannot be located.
     */
    static protected Class<?> getExtendedClass(final Item item, final TreeEditorItemProviderAdapterFactory adapterFactory) {
        // Returns null when the item is null, extends is empty, the factory or its target bundle
        // is null, or loading fails. Any exception from loadClass is logged as a warning and
        // swallowed.
        Class<?> theExtendedClass = null;

        if (item != null) {
            if ((item.getExtends() != null) && (item.getExtends().length() > 0)) {
                try {
                    if ((adapterFactory != null) && (adapterFactory.getTargetEditorBundle() != null)) {
                        theExtendedClass = adapterFactory.getTargetEditorBundle().loadClass(item.getExtends());
                    }
                } catch (final Exception exception) {
                    log.warn("Could not load class " + item.getExtends());
                }
            }
        }

        return theExtendedClass;
    }

    public Command createCommand(final Object owner, final EditingDomain domain, final Class<? extends Command> commandClass, final CommandParameter commandParameter) {
        // Commands are only built when the delegate can act for an editing domain. Otherwise an
        // unexecutable command is returned so the action stays disabled.
        if (delegateItemProvider instanceof IEditingDomainItemProvider) {

            // If something special has to be done with set or remove commands, do it on the delegate value
            final Object newOwner = getDelegateValue();
            Command command = null;

            // Set commands are created directly on the value with the caller's feature, value and
            // index.
            if (commandClass == SetCommand.class) {
                final Object feature = commandParameter.getFeature();
                command = SetCommand.create(domain, newOwner, feature, commandParameter.getValue(), commandParameter.getIndex());
                // A null feature means the value itself is replaced. That command is returned
                // wrapped in ReplacementAffectedObjectCommand and skips wrapCommand.
                if (feature == null) {
                    return new WrapperItemProvider.ReplacementAffectedObjectCommand(command);
                }
            } else {
                // Command on the real sub item
                commandParameter.setOwner(newOwner);

                // Get specific commands to process removal
                command = delegateCreateCommand(newOwner, domain, commandClass, commandParameter);
                if (command == null) {
                    // use the standard createCommand action
                    command = ((IEditingDomainItemProvider)delegateItemProvider).createCommand(newOwner, domain, commandClass, commandParameter);
                }
            }
            // The superclass wrapCommand lets the command be seen through this wrapper, for both
            // delegate-built and provider-built commands.
            return wrapCommand(command, commandClass);
        }
        return UnexecutableCommand.INSTANCE;
    }


    protected Command delegateCreateCommand(final Object owner, final EditingDomain domain, final Class<? extends Command> commandClass, final CommandParameter commandParameter) {

        // A remove whose collection holds a wrapper of the owner itself yields an unexecutable
        // command. It is non-null, so createCommand wraps it instead of falling back to the
        // delegate, and the whole remove becomes unexecutable.
        if (commandClass == RemoveCommand.class) {
            // Test if a duplicate ContextItemProvider already encapsulates the delegate value.
            // If it is the case, it means that the delegate value is already removed as a child of the owner. So
            // it is
            // not necessary to do it twice.
            for (final Object object : commandParameter.getCollection()) {
                if (object instanceof ContextItemProvider) {
                    if (((ContextItemProvider)object).getDelegateValue() == owner) {
                        return UnexecutableCommand.INSTANCE;
                    }
                }
            }
        }

        // In all other cases apply the command to the delegate Java item provider
        Command command = null;
        // Returns null when no Java item provider exists or it declines. That null is what makes
        // createCommand use the delegate provider.
        final ItemProvider javaItemProvider = getJavaItemProvider();
        if (javaItemProvider != null) {
            command = javaItemProvider.createCommand(owner, domain, commandClass, commandParameter);
        }
        return command;
    }

    /**
     * We override this method to process the choice of the display
     */
    @Override
    public Collection<?> getChildren(final Object object) {
        // removeInvisibleChildren edits this list in place and returns it. Visibility and
        // empty-category pruning therefore apply to every caller of getChildren and hasChildren.
        final List<Object> children = (List)getUnfilteredChildren(object);
        return removeInvisibleChildren(children);
    }

    protected Collection<?> getUnfilteredChildren(final Object object) {
        if (log.isDebugEnabled()) {
            log.debug("Getting children of " + this);
        }
        List<Object> results = null;
        // Snapshot of the previous child keys. Keys still present are removed from it below, so
        // anything left over at the end is a child that disappeared. It is empty on the first
        // call.
        final Set<Object> oldDelegateChildren = ((delegateChildren != null) ? new HashSet<Object>(delegateChildren) : Collections.emptySet());
        if (item != null) {
            boolean changed = false;
            // Java provider children take precedence. The OCL content query runs only when there
            // is no provider or the provider returns null; an empty list from the provider
            // suppresses the query.
            List<Object> delegateResults = delegateGetChildren();
            if (delegateResults != null) {
                results = new ArrayList<Object>();
                results.addAll(delegateResults);
            }
            if (results == null) {

                // Get the OCL query to extract the desired children
                final String content = item.getContent();
                results = new ArrayList<Object>();

                // Process OCL query
                if ((content != null) && (content.length() > 0) && (getDelegateValue() instanceof EObject)) {
                    results = evaluateOCLQuery((EObject)getDelegateValue(), content);
                }
            }
            // Add declarative contributions, except extensions
            for (final Item child : item.getItem()) {
                if ((child.getExtends() != null) && (child.getExtends().length() >= 1)) {
                    continue;
                }
                results.add(child);
            }
            // Post-processing may reorder or filter the list. The result becomes delegateChildren,
            // the baseline for the next call's diff.
            results = delegatePostProcessChildren(results);
            delegateChildren = results;

            // The map is created only once a child has been seen. If it is still null, the old set
            // is empty too, so the later loops do not touch it.
            if ((childrenMap == null) && !results.isEmpty()) {
                childrenMap = new HashMap<Object, IWrapperItemProvider>();
            }

            // Create new child wrappers
            for (final Object delegateChildObject : results) {
                if (!childrenMap.containsKey(delegateChildObject)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Creating wrapper because the children map of " + this + " did not contained " + delegateChildObject);
                    }
                    final IWrapperItemProvider wrapperItemProvider = createWrapper(delegateChildObject, this, adapterFactory);
                    childrenMap.put(delegateChildObject, wrapperItemProvider);
                    changed = true;
                }
                oldDelegateChildren.remove(delegateChildObject);
            }

            // Leftover keys are children that vanished. Their wrappers are removed from the map
            // and disposed.
            if (!oldDelegateChildren.isEmpty()) {
                changed = true;
                for (final Object oldDelegateChildObject : oldDelegateChildren) {
                    if (log.isDebugEnabled()) {
                        log.debug("Removing child " + oldDelegateChildObject + " from children map of " + this);
                    }

                    final IWrapperItemProvider wrapperItemProvider = childrenMap.remove(oldDelegateChildObject);
                    if (wrapperItemProvider != null) {
                        wrapperItemProvider.dispose();
                    }
                }
            }

            // Indexes are rewritten only when the set changed, and follow the positions in
            // results. Example: children a, b, c becoming a, c disposes b's wrapper and moves c's
            // index from 2 to 1.
            if (changed) {
                int index = 0;
                for (final Object delegateChildObject : results) {
                    final IWrapperItemProvider wrapperItemProvider = childrenMap.get(delegateChildObject);
                    if (wrapperItemProvider != null) {
                        wrapperItemProvider.setIndex(index);
                    }
                    ++index;
                }
            }

            // The returned list has the wrappers in results order, one entry per child.
            final Collection<Object> resultsList = new ArrayList<Object>(results.size());
            for (final Object delegateChildObject : results) {
                resultsList.add(childrenMap.get(delegateChildObject));
            }
            return resultsList;

        }

        // Without an item, the superclass builds the children. Any ContextItemProvider child
        // lacking an item is then given one by getItem, so redefinitions and root overrides still
        // apply below this node.
        results = (List)super.getChildren(object);
        for (final Object result : results) {
            if (result instanceof ContextItemProvider) {
                final ContextItemProvider contextItemProvider = (ContextItemProvider)result;
                if (contextItemProvider.getItem() == null) {
                    final Item resultItem = getItem(contextItemProvider.getDelegateValue());
                    if (resultItem != null) {
                        contextItemProvider.setItem(resultItem);
                    }
                }
            }

        }
        return results;
    }

    protected Collection<?> removeInvisibleChildren(final List<Object> children) {
        // The list is rebuilt on every call, so getActionsFromRemovedCategories reflects only the
        // most recent getChildren.
        removedCategories.clear();
        for (final Iterator<Object> it = children.iterator(); it.hasNext();) {
            final Object object = it.next();
            if (object instanceof ContextItemProvider) {
                final ContextItemProvider item = (ContextItemProvider)object;
                final ItemProvider javaItemProvider = item.getJavaItemProvider();
                // A DefaultItemProvider can veto a child through isVisible, and such a child is
                // dropped without being recorded.
                if (javaItemProvider instanceof DefaultItemProvider) {
                    if (!((DefaultItemProvider)javaItemProvider).isVisible(item.getDelegateValue())) {
                        it.remove();
                        continue;
                    }
                }
                // A category (item without extends) whose own filtered children are empty is
                // hidden, recorded and disposed. The check recurses through getChildren, so a
                // category holding only empty categories is hidden too.
                if (item.getItem() != null
                        && (item.getItem().getExtends() == null || item.getItem().getExtends().length() == 0)
                        && item.getChildren(item.getValue()).isEmpty()) {
                    removedCategories.add(item);
                    if (object instanceof ContextItemProvider) {
                        ((ContextItemProvider)object).dispose();
                    }
                    it.remove();
                }
            }
        }
        return children;
    }

    /**
     * Categories hidden by the last removeInvisibleChildren call. Their actions stay reachable
     * through getActionsFromRemovedCategories.
     */
    protected List<ContextItemProvider> removedCategories = new ArrayList<ContextItemProvider>();

    /**
     * Pairs an action with a menu path of category labels followed by the action text. Every
     * IAction method forwards to the wrapped action, so the wrapper adds only the path.
     */
    public static class RelocatedAction extends DefaultDelegatingAction {
        private List<String> path;
        private IAction act;
        
        public RelocatedAction(List<String> path, IAction act) {
            super(null, null, null);
            this.path = path;
            this.act = act;
        }

        @Override
        public void setTarget( Object ctx ) {
            // The target goes to the wrapped action when it can accept one, so the object that
            // actually runs sees the context. Otherwise it is kept by this wrapper's superclass.
            if(act instanceof DefaultDelegatingAction) {
                ((DefaultDelegatingAction) act).setTarget( ctx );
            } else {
                super.setTarget( ctx );
            }
        }

        public IAction getAction() {
            return act;
        }
        
        public List<String> getPath() {
            return path;
        }

        public void addPropertyChangeListener( IPropertyChangeListener listener ) {
            act.addPropertyChangeListener( listener );
        }

        public int getAccelerator() {
            return act.getAccelerator();
        }

        public String getActionDefinitionId() {
            return act.getActionDefinitionId();
        }

        public String getDescription() {
            return act.getDescription();
        }

        public ImageDescriptor getDisabledImageDescriptor() {
            return act.getDisabledImageDescriptor();
        }

        public HelpListener getHelpListener() {
            return act.getHelpListener();
        }

        public ImageDescriptor getHoverImageDescriptor() {
            return act.getHoverImageDescriptor();
        }

        public String getId() {
            return act.getId();
        }

        public ImageDescriptor getImageDescriptor() {
            return act.getImageDescriptor();
        }

        public IMenuCreator getMenuCreator() {
            return act.getMenuCreator();
        }

        public int getStyle() {
            return act.getStyle();
        }

        public String getText() {
            return act.getText();
        }

        public String getToolTipText() {
            return act.getToolTipText();
        }

        public boolean isChecked() {
            return act.isChecked();
        }

        public boolean isEnabled() {
            return act.isEnabled();
        }

        public boolean isHandled() {
            return act.isHandled();
        }

        public void removePropertyChangeListener( IPropertyChangeListener listener ) {
            act.removePropertyChangeListener( listener );
        }

        public void run() {
            act.run();
        }

        public void runWithEvent( Event event ) {
            act.runWithEvent( event );
        }

        public void setAccelerator( int keycode ) {
            act.setAccelerator( keycode );
        }

        public void setActionDefinitionId( String id ) {
            act.setActionDefinitionId( id );
        }

        public void setChecked( boolean checked ) {
            act.setChecked( checked );
        }

        public void setDescription( String text ) {
            act.setDescription( text );
        }

        public void setDisabledImageDescriptor( ImageDescriptor newImage ) {
            act.setDisabledImageDescriptor( newImage );
        }

        public void setEnabled( boolean enabled ) {
            act.setEnabled( enabled );
        }

        public void setHelpListener( HelpListener listener ) {
            act.setHelpListener( listener );
        }

        public void setHoverImageDescriptor( ImageDescriptor newImage ) {
            act.setHoverImageDescriptor( newImage );
        }

        public void setId( String id ) {
            act.setId( id );
        }

        public void setImageDescriptor( ImageDescriptor newImage ) {
            act.setImageDescriptor( newImage );
        }

        public void setMenuCreator( IMenuCreator creator ) {
            act.setMenuCreator( creator );
        }

        public void setText( String text ) {
            // Unlike the other forwarders, setText tolerates a null wrapped action and then does
            // nothing.
            if(act != null) {
                act.setText( text );
            }
        }

        public void setToolTipText( String text ) {
            act.setToolTipText( text );
        }
    }
    
    /**
     * Gathers actions from each category's Java provider and, recursively, from its
     * sub-categories, each relocated under the category label. Categories hidden for being empty
     * are included here, because getCategories uses unfiltered children.
     */
    public List<IAction> getActionsFromCategories() {
        List<IAction> ret = new ArrayList<IAction>();
        
        for(ContextItemProvider cip : getCategories()) {
            ItemProvider jip = cip.getJavaItemProvider();
            if (jip != null) {
                addActions(ret, cip, jip.getActions( cip.getValue() ));
            }
            addActions(ret, cip, cip.getActionsFromCategories());
        }
        
        return ret;
    }

    /**
     * Prefixes each action's path with the category label and unwraps nested RelocatedActions, so
     * there is only one level of wrapping. Example: sub-category Export yields path Export, CSV;
     * at category Tools this becomes Tools, Export, CSV around the original action.
     */
    private void addActions(List<IAction> ret, ContextItemProvider cip, List<IAction> actions) {
        for(IAction act : actions) {
            List<String> path = new ArrayList<String>();
            path.add( cip.getText( cip.getValue() ) );
            if(act instanceof RelocatedAction) {
                RelocatedAction relocatedAction = (RelocatedAction) act;
                path.addAll(relocatedAction.getPath());
                act = relocatedAction.getAction();
            } else {
                path.add( act.getText() );
            }
            ret.add(new RelocatedAction(path, act));
        }
    }
    
    /**
     * Calling getUnfilteredChildren here also creates or disposes child wrappers as a side effect.
     */
    protected List<ContextItemProvider> getCategories() {
        List<ContextItemProvider> ret = new ArrayList<ContextItemProvider>();

        final Object val = getValue();
        for(Object o : getUnfilteredChildren( val )) {  // Get the categories
            if(o instanceof ContextItemProvider) {
                final ContextItemProvider cip = (ContextItemProvider)o;
                // Category wrappers share this wrapper's value (createWrapper passes
                // getDelegateValue), while model-child wrappers hold other values. The identity
                // test plus an empty extends picks out categories only.
                if(cip.getItem() != null && cip.getValue() == val && (cip.getItem().getExtends() == null || cip.getItem().getExtends().length() == 0)) {
                    ret.add( cip );
                }
            }
        }
        
        return ret;
    }

    /**
     * Only each hidden category's own provider actions are collected; no recursion into its
     * sub-categories.
     */
    public List<IAction> getActionsFromRemovedCategories() {
        List<IAction> ret = new ArrayList<IAction>();

        for(ContextItemProvider cip : removedCategories) {
            ItemProvider jip = cip.getJavaItemProvider();
            if (jip != null) {
                addActions(ret, cip, jip.getActions( cip.getValue() ));
            }
        }
        
        return ret;        
    }
    
    /**
     * Get an item associated with the provided delegateValue
     * 
     * @param delegateValue
     *        Object of interest
     * 
     * @return Found item matching with the delegate value. Maybe <code>null</code> if no matching item can be found.
     */
    protected Item getItem(final Object delegateValue) {
        Item theItem = null;

        if (item != null) {

            // Nested Items are redefinition candidates. The first one, in list order, whose
            // extends class the value is an instance of wins.
            List<Item> redefinitions = item.getItem();

            // Inherited redefinitions are used only when this item declares none, so explicit ones
            // are never mixed with inherited ones.
            if (redefinitions.size() == 0) {
                // do the following only if no redefinitions specified in item
                // This is to avoid overriding explicitly specified redefinition with inherited redefinitions
                redefinitions = getNonDynamicRedefinitions();
            }

            // for each redefinition Item:
            for (final Item redefinitionItem : redefinitions) {
                final Class<?> redefinitionClass = getExtendedClass(redefinitionItem, (TreeEditorItemProviderAdapterFactory)adapterFactory);
                if (redefinitionClass != null) {
                    if (redefinitionClass.isInstance(delegateValue)) {
                        theItem = redefinitionItem;
                        break;
                    }
                }
            }

            // With no redefinition matching, the item itself is reused if the value is an instance
            // of its own extends class.
            if (theItem == null) {
                final Class<?> extendedClass = getExtendedClass(item, (TreeEditorItemProviderAdapterFactory)adapterFactory);
                if (extendedClass != null) {
                    if (extendedClass.isInstance(delegateValue)) {
                        theItem = item;
                    }
                }
            }
        }
        // root node, or no matching item found
        if ((theItem == null) && (adapterFactory instanceof TreeEditorItemProviderAdapterFactory) && (delegateValue instanceof EObject)) {
            return ((TreeEditorItemProviderAdapterFactory)adapterFactory).getRootItemOverride((EObject)delegateValue);
        }
        return theItem;
    }

    protected List<Item> getNonDynamicRedefinitions() {
        // the root item may come from resource, parent nodes may come from dynamic sources
        // if this item comes from a dynamic source, look for redefinitions from the first non dynamic ancestors
        // if there is a ancestor coming from a resources, then no need to look
        if (item.eResource() == null) {
            Item nonDynamicAncestorItem = null;
            Object parent = getParent(null);
            // The walk follows the parent chain through getParent(null). It stops at the first
            // resource-backed item, or when a parent is not a ContextItemProvider, in which case
            // the result is empty.
            while (nonDynamicAncestorItem == null && parent instanceof ContextItemProvider) {
                Item parentItem = ((ContextItemProvider)parent).getItem();
                if (parentItem != null && parentItem.eResource() != null) {
                    nonDynamicAncestorItem = parentItem;
                } else {
                    parent = ((ContextItemProvider)parent).getParent(null);
                }
            }
            if (nonDynamicAncestorItem != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding redefinitions from non dynamic ancestor: " + nonDynamicAncestorItem + " to " + item);
                }
                return nonDynamicAncestorItem.getItem();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Creates a wrapper item provider.
     * 
     * @param object
     *        Object to be wrapped.
     * @param owner
     *        Owner of the wrapper item provider.
     * @param adapterFactory
     *        Adapter factory used for delegation.
     */
    protected IWrapperItemProvider createWrapper(final Object object, final Object owner, final AdapterFactory adapterFactory) {
        IWrapperItemProvider result = null;
        // An Item child becomes a category wrapper over the same value, feature and index, with
        // this as parent. Its children then come from that Item's own content.
        if (object instanceof Item) {
            result = new ContextItemProvider(getDelegateValue(), (Item)object, owner, feature, index, adapterFactory, this);
        } else if (object instanceof EObject) {

            // A model child's owner is its container. The index is its position in a many-valued
            // containing list, and stays -1 for single-valued features or a root object. The
            // feature is null when there is no container.
            final Object resultOwner = ((EObject)object).eContainer();
            final EStructuralFeature containingFeature = ((EObject)object).eContainingFeature();
            int indexOfResultInOwnerList = -1;
            if ((resultOwner != null) && containingFeature.isMany()) {
                final EList<EObject> siblings = (EList<EObject>)((EObject)resultOwner).eGet(containingFeature);
                indexOfResultInOwnerList = siblings.indexOf(object);
            }
            result = new ContextItemProvider(object,
                    getItem(object),
                    resultOwner,
                    (resultOwner == null) ? null : containingFeature, indexOfResultInOwnerList, adapterFactory, this);
        } else if (object instanceof ContextItemProvider) {
            // An existing wrapper is reused as is. Any other kind of child yields null.
            result = (ContextItemProvider)object;
        } else {
            result = null;
        }
        return result;
    }

    public Object getParent(final Object object) {
        if (parent == null) {
            return super.getParent(object);
        }
        return parent;
    }

    /**
     * Extract from the item the image for the corresponding object.
     */
    public Object getImage(final Object object) {
        Object result = null;

        if (item != null) {

            // A Java provider image wins. A String result is treated as a key for the target
            // resource locator, with the default image used when the key is missing.
            result = delegateGetImage(item);

            if (result != null) {
                // if result is a String, it is probably equals to a key in the resources
                if (result instanceof String) {
                    try {
                        result = ((TreeEditorItemProviderAdapterFactory)adapterFactory).getTargetResourceLocator().getImage((String)result);
                    } catch (final MissingResourceException exception) {
                        result = getDefaultImage();
                    }

                }
                return result;
            }

            final String iconLocation = item.getIcon();
            if ((iconLocation != null) && (iconLocation.length() > 0)) {
                try {
                    // What if the image is full/obj16/transparent: it is the default value,
                    // but it is ugly in the tree.
                    // Try in this case to guess the icon by looking at the location of its Java interface.

                    if (iconLocation.equals("full/obj16/transparent") && (value != null)) {
                        item.setIcon("full/obj16/" + value.getClass().getInterfaces()[0].getSimpleName());
                    }

                    try {
                        result = ((TreeEditorItemProviderAdapterFactory)adapterFactory).getTargetResourceLocator().getImage(item.getIcon());
                    } catch (final MissingResourceException exception1) {
                        // Try by converting iconLocation into a resolvable icon by Java class
                        try {
                            // Second attempt on a lookup failure: the same interface-derived path,
                            // then the transparent icon. A failure of that last lookup reaches the
                            // outer catch and is logged.
                            item.setIcon("full/obj16/" + value.getClass().getInterfaces()[0].getSimpleName());
                            result = ((TreeEditorItemProviderAdapterFactory)adapterFactory).getTargetResourceLocator().getImage(item.getIcon());
                        } catch (final MissingResourceException exception2) {
                            // fall back to the transparent icon
                            item.setIcon("full/obj16/transparent");
                            result = ((TreeEditorItemProviderAdapterFactory)adapterFactory).getTargetResourceLocator().getImage(item.getIcon());

                        }
                    }
                } catch (final MissingResourceException exception3) {
                    log.warn("Could not load image " + item.getIcon());
                }
            }
        }
        // Any null outcome, including a missing icon attribute, ends at getDefaultImage.
        return result == null ? getDefaultImage() : result;
    }

    protected Object getDefaultImage() {
        Object result = null;
        try {
            // try by getting first interface's image
            if (value != null) {
                try {
                    result = ((TreeEditorItemProviderAdapterFactory)adapterFactory).getTargetResourceLocator().getImage(value.getClass().getInterfaces()[0].getSimpleName());
                } catch (final MissingResourceException e) {
                    // do nothing
                }
                if (result != null) {
                    return result;
                }
            }

            // try with a property File telling a real transparent Image
            result = ((TreeEditorItemProviderAdapterFactory)adapterFactory).getTargetResourceLocator().getImage("transparent");
            if (result != null) {
                return result;
            }
        } catch (final MissingResourceException e) {
            // do nothing
        }

        // don't find any image ...

        if (missingImage == null) {
            missingImage = ImageDescriptor.createFromURL(null).createImage();
        }
        result = missingImage;
        return result;

    }
    
    /**
     * Extract from the item the label for the corresponding object.
     * 
     * @param object
     *        Ignored, we know it.
     * 
     * @return Text associated with the object.
     */
    @SuppressWarnings("boxing")
    public String getText(final Object object) {

        // normal case
        if (item != null) {
            String result = null;

            // Non-empty Java provider text wins outright.
            result = delegateGetText(item);
            if ((result != null) && (!result.isEmpty())) {
                return result;
            }

            EObject context = null;
            if (getDelegateValue() instanceof EObject) {
                context = (EObject)getDelegateValue();
            }

            // If there is something defined, call it
            if ((item.getLabel() != null) && (item.getLabel().length() > 0)) {
                result = item.getLabel();

                // is any label arguments defined?
                if ((item.getLabelArguments() != null) && (item.getLabelArguments().length() > 0)) {
                    final MessageFormat messageFormat = new MessageFormat(result);
                    final List<String> messageArguments = new ArrayList<String>();
                    final StringTokenizer tokenizer = new StringTokenizer(item.getLabelArguments(), ","); //$NON-NLS-1$
                    while (tokenizer.hasMoreElements()) {
                        final String oclQuery = tokenizer.nextToken();
                        try {
                            final List<Object> list = evaluateOCLQuery(context, oclQuery);
                            // A one-element result uses its toString, with null shown as an empty
                            // string. Any other result shows the list's toString, e.g. [a, b], or
                            // [] when the query failed.
                            if ((list != null) && (list.size() == 1)) {
                                final Object argument = list.get(0);
                                final String messageArgument = (argument == null) ? "" : argument.toString();
                                if (messageArgument != null) {
                                    messageArguments.add(messageArgument);
                                }
                            } else {
                                messageArguments.add(list.toString());
                            }
                        } catch (final Exception exception) {
                            // An argument whose evaluation throws is skipped, which shifts the
                            // following arguments down one placeholder.
                            TreeEditorPlugin.INSTANCE.log(exception);
                        }
                    }
                    result = messageFormat.format(messageArguments.toArray());
                }

            } else if ((result == null) && (context != null)) {
                // fallback to default labelProvider

                final AdapterFactoryEditingDomain editingDomain = (AdapterFactoryEditingDomain)TransactionUtil.getEditingDomain(context);
                if (editingDomain == null) {
                    result = null;
                } else {
                    result = getTextFromFallbackProvider(context, editingDomain.getAdapterFactory());
                }
            } else {
                result = null;
            }

            return result;
        }
        // With no item, the delegate must be an IItemLabelProvider, or this cast fails.
        return ((IItemLabelProvider)delegateItemProvider).getText(getDelegateValue());

    }

    protected String getTextFromFallbackProvider(final EObject eObject, final AdapterFactory adapterFactory) {
        String result = null;
        synchronized (eObject) {
            if (eObject != null) {
                // Adapting may attach a new label adapter to the object. The count taken
                // beforehand detects this so the adapter is removed again and the lookup leaves no
                // adapter behind.
                final int nbAdapters = eObject.eAdapters().size();

                final IItemLabelProvider itemLabelProvider = (IItemLabelProvider)adapterFactory.adapt(eObject, IItemLabelProvider.class);

                if (itemLabelProvider != null) {
                    result = itemLabelProvider.getText(eObject);
                }
                if (eObject.eAdapters().size() > nbAdapters) {
                    eObject.eAdapters().remove(itemLabelProvider);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when there is no Java provider, which lets getUnfilteredChildren fall back to
     * the OCL content query.
     */
    protected List<Object> delegateGetChildren() {
        final ItemProvider javaItemProvider = getJavaItemProvider();
        List<Object> results = null;
        if (javaItemProvider != null) {
            results = (List)javaItemProvider.getChildren(getDelegateValue());
        }

        // The aggregation analysis runs only with that helper's debug logging on, and uses the
        // cached provider field that getJavaItemProvider has just set.
        if ((javaItemProvider != null) && AggregationTreeHelper.getLog().isDebugEnabled()) {
            AggregationTreeHelper.analyze(this.javaItemProvider.getClass(), getDelegateValue(), results);
        }
        return results;
    }

    /**
     * Without a provider, the list passes through unchanged.
     */
    protected List<Object> delegatePostProcessChildren(final List<Object> unprocessedChildren) {
        final ItemProvider javaItemProvider = getJavaItemProvider();
        List<Object> result = unprocessedChildren;
        if (javaItemProvider != null) {
            result = javaItemProvider.getPostProcessedChildren(getDelegateValue(), unprocessedChildren);
        }
        return result;
    }

    /**
     * Null when there is no provider; getText then uses the item's label or the default provider.
     */
    protected String delegateGetText(final Item item) {
        String result = null;
        final ItemProvider javaItemProvider = getJavaItemProvider();
        if (javaItemProvider != null) {
            result = javaItemProvider.getText(getDelegateValue());
        }
        return result;
    }

    protected Object delegateGetImage(final Item item) {
        Object result = null;
        final ItemProvider javaItemProvider = getJavaItemProvider();
        if (javaItemProvider != null) {
            result = javaItemProvider.getImage(getDelegateValue());
        }
        return result;
    }

    /**
     * This computes the full filtered child list, so it can also create, dispose or hide child
     * wrappers.
     */
    public boolean hasChildren(final Object object) {
        return (!getChildren(object).isEmpty());
    }

    public ItemProvider getJavaItemProvider() {
        // Instantiates the class named by the item through its no-argument constructor from the
        // target editor bundle, then binds it to this wrapper. Once cached it is kept even if
        // setItem later changes the item.
        if ((javaItemProvider == null) && adapterFactory instanceof TreeEditorItemProviderAdapterFactory) {
            if (item != null) {
                if ((item.getClass_() != null) && (item.getClass_().length() > 0)) {
                    try {

                        if ((adapterFactory != null) && (((TreeEditorItemProviderAdapterFactory)adapterFactory).getTargetEditorBundle() != null)) {
                            final Object itemProvider = ((TreeEditorItemProviderAdapterFactory)adapterFactory).getTargetEditorBundle().loadClass(item.getClass_()).newInstance();
                            // A loaded class that is not an ItemProvider is discarded silently, so
                            // the load is repeated on every call.
                            if (itemProvider instanceof ItemProvider) {
                                final ItemProvider javaItemProviderLoaded = (ItemProvider)itemProvider;
                                javaItemProviderLoaded.setContextItemProvider(this);
                                javaItemProvider = javaItemProviderLoaded;
                            }
                        }
                    } catch (final InstantiationException exception) {
                        // Only these three exceptions are logged. Others thrown during loading
                        // propagate to the caller.
                        TreeEditorPlugin.INSTANCE.log(new Status(IStatus.ERROR,
                                "TreeViewer",
                                0,
                                "Could not instantiate java class: \"" + item.getClass_() + "\"",
                                exception));
                    } catch (final IllegalAccessException exception) {
                        TreeEditorPlugin.INSTANCE.log(new Status(IStatus.ERROR,
                                "TreeViewer",
                                0,
                                "Could not access java class: \"" + item.getClass_() + "\"",
                                exception));

                    } catch (final ClassNotFoundException exception) {
                        TreeEditorPlugin.INSTANCE.log(new Status(IStatus.ERROR,
                                "TreeViewer",
                                0,
                                "Could not find java class: \"" + item.getClass_() + "\"",
                                exception));
                    }
                }
            }
        }
        return javaItemProvider;
    }

    /**
     * Evaluates a given OCL query in a given context.
     * 
     * @param context
     *        Contextual Object against which the query will be loaded.
     * @param oclQuery
     *        Query to be executed.
     * 
     * @return List of objects resulting of the query.
     */
    static public List<Object> evaluateOCLQuery(final EObject context, final String oclQuery) {
        List<Object> results = null;
        try {
            @SuppressWarnings("unchecked")
            final OCL<?, EClassifier, ?, ?, ?, ?, ?, ?, ?, Constraint, ?, ?> ocl = org.eclipse.ocl.ecore.OCL.newInstance();
            final OCLHelper<EClassifier, ?, ?, Constraint> helper = ocl.createOCLHelper();
            helper.setContext(context == null ? null : context.eClass());
            final OCLExpression<EClassifier> query = helper.createQuery(oclQuery);

            final Object queryResult = ocl.evaluate(context, query);
            results = new ArrayList<Object>();
            // Collection results are flattened into the list. Any other result, including null,
            // becomes a single element.
            if (queryResult instanceof Collection) {
                results.addAll((Collection<?>)queryResult);
            } else {
                results.add(queryResult);
            }
        } catch (final Exception exception) {
            // Parse or evaluation failures are logged and end in an empty, immutable list instead
            // of an exception.
            TreeEditorPlugin.INSTANCE.log(new Status(IStatus.ERROR,
                    "TreeEditor",
                    0,
                    "Could not evaluate OCL query: \"" + oclQuery + "\" in the context of " + context,
                    exception));
        }
        if (results == null) {
            results = Collections.emptyList();
        }
        return results;
    }

    public AdapterFactory getAdapterFactory() {
        return adapterFactory;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(final Item item) {
        this.item = item;
    }

    @Override
    public String toString() {
        if (item == null) {
            return getDelegateValue().toString();
        }
        // Category wrappers print their item before the shared value, which tells them apart from
        // the model wrapper in debug logs.
        return item.toString() + " / " + getDelegateValue().toString();
    }

    /**
     * Disposes this instance; the shared fallback image is released when the plug-in stops.
     */
    @Override
    public void dispose() {
        if (log.isDebugEnabled()) {
            log.debug("Disposing " + this);
        }
        try {
            // A NullPointerException from the superclass dispose is ignored, so the closing debug
            // line still runs.
            super.dispose();
        } catch (final NullPointerException e) {
            // do nothing
        }
        if (log.isDebugEnabled()) {
            log.debug("Disposed " + this);
        }

    }

    /**
     * Override to delegate the setText command to the appropriate language provider
     */
    @Override
    public void setText(final Object object, final String text) {
        // Editing goes through the Java item provider only. Without one, the new text is dropped.
        delegateSetText(object, text);
    }

    protected void delegateSetText(final Object object, final String text) {
        final ItemProvider provider = getJavaItemProvider();
        if (provider != null) {
            // Runs the provider's setText as an EMF operation on the workbench operation history,
            // in the value's transactional editing domain, so the change is transactional and
            // undoable. A running workbench is required.
            final IOperationHistory operationHistory = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
            final TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(getDelegateValue());
            try {
                operationHistory.execute(new AbstractEMFOperation(domain, "Set text", null) {

                    @Override
                    protected IStatus doExecute(final IProgressMonitor progressMonitor, final IAdaptable info) throws ExecutionException {
                        try {
                            provider.setText(object, text);
                        } catch (final Exception exception) {
                            // Interruption, cancellation or rollback is reported as an INFO
                            // status. Any other failure becomes an ExecutionException, which
                            // execute surfaces and the outer catch logs.
                            if (exception instanceof InterruptedException || exception instanceof OperationCanceledException || exception instanceof RollbackException) {
                                return new Status(IStatus.INFO, TreeEditorPlugin.getPlugin().getSymbolicName(), "Set text transaction canceled by user.", exception);
                            }
                            throw new ExecutionException("Set text transaction failed.", exception);
                        }
                        return Status.OK_STATUS;
                    }
                }, new NullProgressMonitor(), null); // No need of the Info Object
            } catch (final Exception exception) {
                // Failures are logged at ERROR level and never rethrown to the caller.
                final IStatus status = new Status(IStatus.ERROR, TreeEditorPlugin.INSTANCE.getSymbolicName(), "Set text transaction failed.", exception);
                TreeEditorPlugin.INSTANCE.log(status);
            }
        }
    }

    public boolean isEditable(final Object object) {
        if ((getJavaItemProvider() != null)) {
            final ItemProvider provider = getJavaItemProvider();
            if (provider != null) {
                // Editability is decided by the provider, which is passed this wrapper instead of
                // the object argument. Without a provider the node is read-only.
                return provider.isEditable(this);
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the updateable text for the direct editor.
     */
    @Override
    public String getUpdateableText(final Object object) {
        final ItemProvider provider = getJavaItemProvider();
        if (provider != null) {
            // The provider supplies the editor's initial text. Without one, the superclass
            // behaviour is used.
            return provider.getUpdateableText(object);
        }
        return super.getUpdateableText(object);
    }

    public Object getValue() {
        return getDelegateValue();
    }
    
    public void refresh() {
        final AdapterFactory adapterFactory = getAdapterFactory();
        if (adapterFactory instanceof TreeEditorItemProviderAdapterFactory) {
            // Requires the root factory to be a TreeAwareComposedAdapterFactory holding a viewer.
            // Only this wrapper's element and its subtree are refreshed.
            TreeAwareComposedAdapterFactory rootAdapterFactory = ((TreeAwareComposedAdapterFactory)((TreeEditorItemProviderAdapterFactory)adapterFactory).getRootAdapterFactory());
            TreeViewer viewer = rootAdapterFactory.getViewer();
            viewer.refresh( this );
        }
    }
    
    public void refreshAll() {
        final AdapterFactory adapterFactory = getAdapterFactory();
        if (adapterFactory instanceof TreeEditorItemProviderAdapterFactory) {
            TreeAwareComposedAdapterFactory rootAdapterFactory = ((TreeAwareComposedAdapterFactory)((TreeEditorItemProviderAdapterFactory)adapterFactory).getRootAdapterFactory());
            TreeViewer viewer = rootAdapterFactory.getViewer();
            // Unlike refresh, this redraws the whole viewer.
            viewer.refresh();
        }
    }

}
