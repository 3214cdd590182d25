package com.solravio.model;

import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method of a bean that can be invoked.
 *
 */
public class MethodAction {
    
    // String with the method name and its parameter(s)
    private String signature;

    // Traditional method descriptor containing references to the method
    private MethodDescriptor descriptor;
    
    // The bean to which the method belongs
    private Object bean;
    
    // A flag indicating if the method returns void
    private boolean isVoid = true;
    
    // Number of parameters of the method
    private int parameterCount = 0;
    
    /**
     * Constructor
     * @param bean The bean that this method belongs to
     * @param descriptor The MethodDescriptor that defines and describes the method
     */
    public MethodAction(Object bean, MethodDescriptor descriptor) {
        this.bean = bean;
        this.descriptor = descriptor;
        // The signature, isVoid and parameterCount are computed once here, so they reflect the
        // descriptor as it was at construction.
        buildSignature();
    }
    
    /**
     * Utility method to build a string containing the parameter type(s)
     */
    protected void buildSignature() {

        StringBuffer sbSignature = new StringBuffer(descriptor.getDisplayName());
        
        sbSignature.append("(");
        
        ParameterDescriptor[] parameterDescriptors = descriptor.getParameterDescriptors();
        // Parameter descriptors, when present, supply the display names for the list. The return
        // type is only examined in the reflection branch below.
        if (parameterDescriptors != null) {
            
            isVoid = true;
            parameterCount = parameterDescriptors.length;
            
            for (int i = 0; i < parameterDescriptors.length; i++) {
                sbSignature.append(parameterDescriptors[i].getDisplayName());
                if (i < parameterDescriptors.length - 1) {
                    sbSignature.append(", ");
                }
            }
            
        } else {
            
            Method method = descriptor.getMethod();
            
            if (method != null) {
                
                isVoid = method.getReturnType().equals(Void.TYPE);
                
                Class[] parameterTypes = method.getParameterTypes();
                
                parameterCount = parameterTypes.length;
                
                for (int i = 0; i < parameterTypes.length; i++) {
                    String paramType = parameterTypes[i].getName();
                    int dimension = 0;
                    StringBuffer sbDimension = new StringBuffer("");
                    // Class.getName marks each array dimension with a leading "[", which is turned
                    // into a trailing "[]" here. Class names are never empty, so the first
                    // character always exists.
                    while (paramType.substring(dimension,dimension+1).equals("[")) {
                        sbDimension.append("[]");
                        dimension++;
                    }
                    paramType = paramType.substring(dimension);
                    int dot = paramType.lastIndexOf(".");
                    // Strips the package, so "java.lang.String" becomes "String". Primitive names
                    // such as "int" contain no dot and stay as they are.
                    if (dot > 0) {
                        paramType = paramType.substring(dot+1);
                    }
                    sbSignature.append(paramType + sbDimension.toString());
                    if (i < parameterTypes.length - 1) {
                        sbSignature.append(", ");
                    }
                }
            }
        }
        // With neither parameter descriptors nor a Method, the result is just the display name
        // followed by "()".
        sbSignature.append(")");
        this.signature = sbSignature.toString();
    }
    
    /**
     * Returns the method name
     * @return Method name
     */
    public String getName() {
        return descriptor.getName();
    }
    
    
    /**
     * Returns the signature string, which defines the parameter list.
     * @return Signature string
     */
    public String getSignature() {
        return this.signature;
    }

    /**
     * Returns the MethodDescriptor object that belongs to this action.
     */
    public MethodDescriptor getDescriptor() {
        return descriptor;
    }
    
    /**
     * Returns the bean that contains the method
     */
    public Object getBean() {
        return bean;
    }
    
    /**
     * Invokes the method on the bean without arguments. Always returns null.
     */
    public Object invoke() {
        try {
            // Reflection accepts a null argument array as no arguments, so this call fits only
            // methods without parameters. Any return value is discarded.
            descriptor.getMethod().invoke(bean, (Object[]) null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
        return null;
    }
    
    /**
     * Returns the <code>isVoid</code> flag, indicating if the method returns void
     */
    public boolean isVoid() {
        return isVoid;
    }
    
    /**
     * Returns the parameter count.
     */
    public int getParameterCount() {
        return parameterCount;
    }
}
