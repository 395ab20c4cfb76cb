/*
 * Writes Java source for a subclass of the given class to a fixed text file, with one override for
 * each public method that reflection reports as not final, static or native. Each generated
 * override packs the method name, arguments and parameter type names into an Operation and passes
 * it to a private invokeOp stub. The stub returns null. Exceptions from that call are rethrown as
 * the method's declared exception types or wrapped in a RuntimeException. Output lines end with
 * "\r" only.
 */
package test;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;

public class Generator {
    public static void main(String[] args) {
        Generator g = new Generator();
        g.start("ClientSocket", Socket.class);
    }

    /**
     * The whole class text is built in one pass over the writer, so the opening class line and the
     * invokeOp stub must be written before any method and the closing brace last.
     */
    public void start(String name, Class<Socket> cl) {
        try {
            FileWriter wr = new FileWriter("d:/invoker.txt");
            wr.write("public class " + name + " extends " + cl.getName() + "{\r");
            wr.write("\tprivate Object invokeOp(Operation op) throws Exception{\r" + "\t\t" + "return null;\t\t}\r");
            // getMethods returns public methods, including those inherited from superclasses. So
            // methods of Object that are not final or native are also emitted.
            Method[] ms = cl.getMethods();
            for (Method m : ms) {
                int mod = m.getModifiers();
                // Static, final and native methods are skipped, since a subclass cannot override
                // the first two. Private ones never appear in getMethods.
                if (!Modifier.isPrivate(mod) && !Modifier.isFinal(mod) && !Modifier.isStatic(mod)
                        && !Modifier.isNative(mod)) {
                    // Modifier.toString writes every remaining modifier, for example "public" or
                    // "public synchronized", as the generated method's modifiers.
                    wr.write("\t" + Modifier.toString(mod));
                    Class<?> ret = m.getReturnType();
                    String retV = "void";
                    if (ret != null) {
                        retV = ret.getName();
                    }
                    // For Socket.connect(SocketAddress, int) this produces "public void
                    // connect(java.net.SocketAddress arg0,int arg1) throws java.io.IOException{".
                    wr.write(" " + retV + " " + m.getName() + "(");

                    Class<?>[] p = m.getParameterTypes();
                    if (p.length >= 1) {
                        for (int j = 0; j < p.length; j++) {
                            Class<?> paramType = p[j];
                            // Parameters are named arg0, arg1 and so on by position. The op.args
                            // array below reuses these same names, so the two loops must number
                            // them alike.
                            wr.write(paramType.getName() + " arg" + j);
                            if (j != p.length - 1) {
                                wr.write(",");
                            }
                        }
                        wr.write(")");
                    } else {
                        wr.write(")");
                    }

                    Class<?>[] ex = m.getExceptionTypes();
                    if (ex.length > 0) {
                        wr.write(" throws ");
                        for (int j = 0; j < ex.length; j++) {
                            Class<?> exType = ex[j];
                            wr.write(exType.getName());
                            if (j != ex.length - 1) {
                                wr.write(",");
                            }
                        }
                    }

                    wr.write("{\r");
                    wr.write("\t\tOperation op = new Operation();\r");

                    wr.write("\t\t" + "op.name = \"" + m.getName() + "\";\r");
                    wr.write("\t\t" + "op.args = ");
                    if (p.length >= 1) {
                        wr.write("new Object[] {");
                        for (int j = 0; j < p.length; j++) {
                            Class<?> paramType = p[j];
                            wr.write("arg" + j);
                            if (j != p.length - 1) {
                                wr.write(",");
                            }
                        }
                        wr.write("};\r");
                    } else {
                        // A method with no parameters gets null rather than an empty array for
                        // both args and argstype.
                        wr.write("null;\r");
                    }
                    wr.write("\t\t" + "op.argstype = ");
                    if (p.length >= 1) {
                        wr.write("new String[] {");
                        for (int j = 0; j < p.length; j++) {
                            Class<?> paramType = p[j];
                            // argstype holds Class.getName strings such as "int" or
                            // "java.net.SocketAddress", in parameter order, matching args index
                            // for index.
                            wr.write("\"" + paramType.getName() + "\"");
                            if (j != p.length - 1) {
                                wr.write(",");
                            }
                        }
                        wr.write("};\r");
                    } else {
                        wr.write("null;\r");
                    }

                    wr.write("\t\ttry {\r");

                    // A void method returns void.class, whose name is "void", so only methods with
                    // a real return type get a return statement with a cast of invokeOp's Object
                    // result.
                    if (ret != null && !retV.equals("void")) {
                        wr.write("\t\t\treturn (" + ret.getName() + ")" + "invokeOp(op);\r");
                    } else {
                        wr.write("\t\tinvokeOp(op);\r");
                    }
                    wr.write("\t\t} catch (Exception e) {\r");
                    
                    // One instanceof branch is emitted per declared exception, in declaration
                    // order. An exception matching one is rethrown unchanged, so callers see the
                    // declared type.
                    if (ex.length > 0) {
                        for (int j = 0; j < ex.length; j++) {
                            Class<?> exType = ex[j];
                            if (j == 0) {
                                wr.write("\t\t\tif(e instanceof " + exType.getName() + "){\r");
                            } else {
                                wr.write("\t\t\telse if(e instanceof " + exType.getName() + "){\r");
                            }
                            wr.write("\t\t\t\tthrow (" + exType.getName() + ")e;\r" + "\t\t\t}\r");
                        }
                    }
                    
                    // Anything not matched above ends here, wrapped in a RuntimeException whose
                    // cause is e's cause rather than e itself.
                    wr.write("\t\t\tthrow new RuntimeException(e.getCause());\r");
                    wr.write("\t\t}\r");
                    wr.write("\t}\r");
                }
            }
            wr.write("}");
            wr.close();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
