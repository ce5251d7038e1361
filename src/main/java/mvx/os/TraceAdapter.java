/*
 * Rewrites class bytecode with ASM so that methods call TraceCollector on entry, before each
 * return and at each source line. adaptClass streams the class through LineNumberAdapter into a
 * ClassWriter. LineNumberAdapter remembers the class name and wraps every method visitor in a
 * LineAdapter, which injects the calls unless isVoid excludes the method name. Any failure while
 * reading or writing is rethrown as ClassNotFoundException carrying the class name.
 */
package mvx.os;

import java.io.InputStream;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class TraceAdapter {

    public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

    public static byte[] adaptClass(String name, InputStream is) throws ClassNotFoundException {
        byte[] b = null;

        try {

            ClassReader cr = new ClassReader(is);
            // COMPUTE_MAXS recomputes max stack and locals, which the injected pushes of two
            // strings can exceed.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ClassVisitor cv = new LineNumberAdapter(cw);

            // Flags of 0 keep the debug attributes, so visitLineNumber still receives the line
            // numbers it instruments.
            cr.accept(cv, 0);

            b = cw.toByteArray();
        } catch (Exception e) {
            throw new ClassNotFoundException(name, e);
        }

        return b;
    }

    private static class LineNumberAdapter extends ClassAdapter implements Opcodes {

        String className = "";

        public LineNumberAdapter(ClassVisitor arg0) {
            super(arg0);
        }

        public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
            // A null visitor means the downstream writer dropped the method, so there is nothing
            // to wrap.
            return (mv != null) ? new LineAdapter(mv, className, name) : null;
        }

        public void visit(int version, int access, java.lang.String name, java.lang.String signature, java.lang.String superName, java.lang.String[] interfaces) {
            super.visit(version, access, name, signature, superName, interfaces);
            // ASM calls visit before any visitMethod, so className holds the internal
            // slash-separated name by the time methods are wrapped.
            className = name;

        }
    }

    private static class LineAdapter extends MethodAdapter implements Opcodes {

        String className = null;
        String methodName = null;
        // list methods to suppress
        String voidMethods = "this <clinit> <init> " +
                "initDSP getDSP initMDB unpackEntryParams returnEntryParams" +
                "getVarList clearInstance " +
                "getVer getVersion getRelease " +
                "getSpLevel getSpNumber getGUID getTempFixComment " +
                "getVersionInformation " +
                "getBuild " +
                "getStandardModification getMarketModification getCustomerModification";

        public LineAdapter(MethodVisitor mw, String className, String methodName) {
            super(mw);
            this.className = className;
            this.methodName = methodName;
        }

        // methods excluded from tracing
        private boolean isVoid(String methodName) {
            // This is a substring match, so any name that occurs anywhere in the list, such as
            // "get" or "Ver", is excluded as well as whole entries.
            if (voidMethods.indexOf(methodName) >= 0) {
                return true;
            }
            if (methodName.endsWith("SyncFrom") || methodName.endsWith("SyncTo")) {
                return true;
            }
            if (methodName.endsWith("preCall") || methodName.endsWith("postCall")) {
                return true;
            }
            if (methodName.endsWith("getReadNames") || methodName.endsWith("getWriteNames")) {
                return true;
            }
            return false;
        }

        public void visitCode() {
            super.visitCode();
            // Entry, return and line hooks all test the same predicate, so an excluded method gets
            // none of the three calls.
            if (isVoid(methodName)) {
                return;
            }
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitMethodInsn(INVOKESTATIC, "mvx/os/TraceCollector", "startMethod", "(Ljava/lang/String;Ljava/lang/String;)V");
        }

        public void visitInsn(int opcode) {
            // Only the six return opcodes are hooked; a method that ends by throwing gets a
            // startMethod call with no matching endMethod.
            if ((opcode == RETURN || opcode == ARETURN || opcode == DRETURN || opcode == FRETURN || opcode == IRETURN || opcode == LRETURN)
                    && !isVoid(methodName)) {
                // Injected before the return instruction itself, so any return value stays on the
                // stack beneath the two strings that endMethod consumes.
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitMethodInsn(INVOKESTATIC, "mvx/os/TraceCollector", "endMethod", "(Ljava/lang/String;Ljava/lang/String;)V");
            }
            super.visitInsn(opcode);
        }

        public void visitLineNumber(int line, Label start) {
            super.visitLineNumber(line, start);
            if (isVoid(methodName)) {
                return;
            }
            // The line number is pushed as a constant after the line label, so collectTrace runs
            // at the start of that line's code.
            mv.visitLdcInsn(new Integer(line));
            mv.visitMethodInsn(INVOKESTATIC, "mvx/os/TraceCollector", "collectTrace", "(I)V");
        }

        void test(int line, Label start) {
            TraceCollector.collectTrace(999999);
        }
    }
}
