/*
 * Stand-in, not part of the tree viewer: Maven Central only has EMF Transaction 1.1 (2007), whose
 * org.eclipse.emf.transaction.util.Lock calls Platform.getJobManager(), removed from current Eclipse.
 * This bundle weaves the classes of org.eclipse.emf.transaction so that they call Job.getJobManager() instead.
 */
package org.eclipse.emf.transaction.compat;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;

/** Registers the weaving hook that redirects Platform.getJobManager() to Job.getJobManager(). */
public class Activator implements BundleActivator, WeavingHook {

	private ServiceRegistration<WeavingHook> registration;

	@Override
	public void start(BundleContext context) {
		registration = context.registerService(WeavingHook.class, this, null);
	}

	@Override
	public void stop(BundleContext context) {
		registration.unregister();
	}

	@Override
	public void weave(WovenClass wovenClass) {
		if (!"org.eclipse.emf.transaction".equals(wovenClass.getBundleWiring().getBundle().getSymbolicName())) {
			return;
		}
		ClassReader reader = new ClassReader(wovenClass.getBytes());
		ClassWriter writer = new ClassWriter(reader, 0);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean isInterface) {
						if (opcode == Opcodes.INVOKESTATIC && "org/eclipse/core/runtime/Platform".equals(owner)
								&& "getJobManager".equals(method)) {
							owner = "org/eclipse/core/runtime/jobs/Job";
						}
						super.visitMethodInsn(opcode, owner, method, desc, isInterface);
					}
				};
			}
		}, 0);
		wovenClass.setBytes(writer.toByteArray());
	}
}
