/*
 * Generates, inside a selected Java interface, a nested "<Interface>Stub" class whose methods
 * forward each interface method to a RuntimeOperatingSystem as a task, request, signal or
 * synchronous access. run checks the workbench selection and creates the stub. It then has
 * createConstructor add the operating-system and service-ID fields that every later generated
 * method refers to. For each interface method it picks one of four create...AccessMethod helpers
 * by return type and handle parameters. Each helper calls createAccessClass to add a private
 * nested message class, gives that class a handle method, then adds the forwarding method to the
 * stub. Finally the stub source is reformatted and the stub is replaced by the formatted copy.
 */
package RaldeLin.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.ICodeFormatter;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Eclipse object action delegate; only run does work, and the selection and active-part callbacks
 * are left empty.
 */
public class GenJANEStubAction implements IObjectActionDelegate{
	
	/**
	 * Title used for every error dialog that run shows.
	 */
	public static final String NAME = "Generate Equals and Hashcode Plug-in";

	private int longCount= 0;
	
	public GenJANEStubAction(){}
	
	/* 
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {}

	/**
	 * Reads the selection from the active window's selection service rather than from the
	 * callbacks, then builds the stub. Each failed check ends in an error dialog or a silent
	 * return before the type is touched. A JavaModelException from any JDT call ends in a single
	 * dialog carrying the exception message.
	 */
	public void run(IAction action){
		IWorkbenchWindow window = JavaPlugin.getActiveWorkbenchWindow();		
		Shell shell = JavaPlugin.getActiveWorkbenchShell();
		// Without a window there is no selection service to ask, so nothing is done.
		if (window == null)
			return;
			
		ISelection selection =
			window.getSelectionService().getSelection();

		if (!(selection instanceof IStructuredSelection))
			return;

		// Only the first selected element is used; any further selected elements are ignored.
		Object selected =
			((IStructuredSelection) selection).getFirstElement();
			
		if (selected == null) return;
		
		if (!(selected instanceof IType)){
			MessageDialog.openError(
				shell,
				NAME,
				"Generate JANE stubs works for types only.");
			return;
		}
		
		IType type = (IType) selected;
		if (type.isReadOnly()){
			MessageDialog.openError(
				shell,
				NAME,
				"Type is read-only and can't be modified.");
			return;
		} 

		try{
			// Stubs are produced only for interfaces; this check comes after the read-only check,
			// so a read-only class gets the read-only message.
			if(!type.isInterface()){
			MessageDialog.openError(
				shell,
				NAME,
				"Can only generate Stubs for an interface.");
			return;
			}
			
			IMethod[] methods = type.getMethods();
			//create the stub
			String stubString = new StringBuffer("public static final class ").append(type.getElementName()).append("Stub\n{\n}\n\n").toString(); 
			// With a null sibling the nested type is appended as the last member of the interface;
			// for an interface Foo it is named FooStub, and that name later becomes the stub
			// constructor's name.
			IType stub = type.createType(stubString,null,true,null);
			
			//create the constructor and service fields
			String serviceID = createConstructor(stub, type.getElementName());
			// Both methods pass the service-ID field and the interface class literal, e.g. for
			// Foo: operatingSystem.registerAtService(FooServiceID ,Foo.class);
			stub.createMethod(new StringBuffer("public void registerAtService(){\noperatingSystem.registerAtService(").append(serviceID).append(" ,").append(type.getElementName()).append(".class);\n").append("}\n\n").toString(),null,false,null);
			stub.createMethod(new StringBuffer("public void unregisterAtService(){\noperatingSystem.unregisterAtService(").append(serviceID).append(" ,").append(type.getElementName()).append(".class);\n").append("}\n\n").toString(),null,false,null);
			
			//iterate over the interface and make an access method to every service method
			for(int i=0; i<methods.length;i++){				
				//create void method - can be task, request or signal
				if(methods[i].getReturnType().equals("V")){
					//create task
					if(isTask(methods[i])){
						// TaskHandle is tested before ReplyHandle, so a void method carrying both
						// handle types becomes a task.
						createTaskAccessMethod(stub,methods[i],serviceID);
					}
					else if(isRequest(methods[i])){
						// Reached only for void methods without a TaskHandle parameter but with a
						// ReplyHandle parameter.
						createRequestAccessMethod(stub,methods[i],serviceID);
					}
					else{ //create signal					
						// A void method with neither handle type becomes a fire-and-forget signal.
						createSignalAccessMethod(stub,methods[i],serviceID);
					}
				}
				//create synchronous method
				else{
					// "V" is the type signature of void, so any other return type takes the
					// synchronous path whatever its parameters are.
					createSyncAccessMethod(stub,methods[i],serviceID);
				}
			}
			
			//pretty print the stub and replace it with the formatted version
			String source = stub.getSource();
			// The formatter works on a string, so the stub source is read first and formatted with
			// indentation level 1, matching its place one level inside the interface.
			ICodeFormatter formatter = ToolFactory.createDefaultCodeFormatter(null);
			source = formatter.format(source, 1, null, null);
			// The unformatted stub is deleted before the formatted copy is created, so the
			// interface ends up holding a single type of that name.
			stub.delete(true,null);
			type.createType(source,null,true,null);
		}
		catch(JavaModelException e){
			MessageDialog.openError(shell, NAME, new StringBuffer("An error occured: \n").append(e.getMessage()).toString());
			return;
		}
		

	}
	
	/**
	 * Builds a request forwarder. The stub method is void, and its ReplyHandle parameter becomes
	 * "ReplyHandler replyHandler". The message class stores the other parameters, and its handle
	 * method calls the interface method with the received replyHandle in its original position.
	 * Example: void get(int id, ReplyHandle h) in Foo yields class GetRequest(int id) and a stub
	 * method get(int id,ReplyHandler replyHandler) that runs
	 * operatingSystem.sendRequest(FooServiceID, new DefaultRequestHandlerPair(new
	 * GetRequest(id),replyHandler));
	 */
	private void createRequestAccessMethod(IType stub, IMethod method, String serviceID) throws JavaModelException{
		final String[] paramNames = method.getParameterNames();
		final String[] paramTypes = method.getParameterTypes();
		StringBuffer stubMethod = new StringBuffer("public void ").append(method.getElementName()).append("(");
		//create the request class
		String accessClassName = new StringBuffer(String.valueOf(method.getElementName())).append("Request").toString();
		//uppercase the first character
		char first = Character.toUpperCase(accessClassName.charAt(0));		
		// Capitalises the first letter so that method "get" gives the class name "GetRequest".
		accessClassName = new StringBuffer(String.valueOf(first)).append(accessClassName.substring(1)).toString();
		//the first ReplyHandle parameter is not stored in the request class
		List paramTypeList = new ArrayList(Arrays.asList(paramTypes));
		List paramNameList = new ArrayList(Arrays.asList(paramNames));			
		// Only the first ReplyHandle entry is removed from the stored parameters; the type and
		// name lists are cut at the same index so they stay aligned for createAccessClass.
		int replyIndex = paramTypeList.indexOf(Signature.createTypeSignature("ReplyHandle",false));
		paramTypeList.remove(replyIndex);
		paramNameList.remove(replyIndex);
			
		String[] modParamTypes = (String[])paramTypeList.toArray(new String[paramTypeList.size()]);
		String[] modParamNames = (String[])paramNameList.toArray(new String[paramNameList.size()]);
		
		IType accessorClass = createAccessClass(stub,accessClassName,modParamTypes,modParamNames,"ServiceRequest");
		
		// Collects only the non-handle arguments for the message constructor, in the same order as
		// the fields and constructor parameters that createAccessClass produced.
		StringBuffer returnMethod = new StringBuffer("operatingSystem.sendRequest(").append(serviceID).append(", new DefaultRequestHandlerPair(new ").append(accessorClass.getElementName()).append("(");
		// stub.getParent() is the interface, so the service object is cast to it before the
		// interface method is called.
		StringBuffer handlerMethod = new StringBuffer("public void handle(ServiceID serviceID, Service service, ReplyHandle replyHandle){\n((").append(stub.getParent().getElementName()).append(")service).").append(method.getElementName()).append("(\n");
		//create all the parameters - print them as a string in the correct format
		for(int j=0;j<paramTypes.length;j++){
			String type = Signature.toString(paramTypes[j]);
			//a ReplyHandle parameter becomes a ReplyHandler in the stub and is not passed to the request class
			if(type.equals("ReplyHandle")){
				// Every ReplyHandle parameter is replaced here, not only the first; the handler
				// forwards the replyHandle it receives.
				stubMethod.append("ReplyHandler replyHandler,");
				handlerMethod.append("replyHandle,");
			}
			else{
				stubMethod.append(new StringBuffer(String.valueOf(type)).append(" ").append(paramNames[j]).append(",").toString());
				returnMethod.append(new StringBuffer(String.valueOf(paramNames[j])).append(",").toString());
				handlerMethod.append(new StringBuffer(String.valueOf(paramNames[j])).append(",").toString());
			}
		}
		// returnMethod gets a trailing comma only from non-handle parameters. With the ReplyHandle
		// as the sole parameter (length 1) it has none, so nothing is cut. For (int id,
		// ReplyHandle h) it ends in "id," and the comma is removed.
		if(paramTypes.length>1){
			returnMethod.deleteCharAt(returnMethod.length()-1);
		}
		// A request has at least its ReplyHandle parameter, and every loop pass ends both buffers
		// with a comma, so the last character removed here is a comma.
		stubMethod.deleteCharAt(stubMethod.length()-1);
		handlerMethod.deleteCharAt(handlerMethod.length()-1);
		//create handle method for the message
		
		accessorClass.createMethod(handlerMethod.append(");\n}\n\n").toString(),null,false,null);
		
		// The appended "),replyHandler));" closes the message constructor, the
		// DefaultRequestHandlerPair and the sendRequest call in that order.
		stubMethod.append("){\n");
		stubMethod.append(returnMethod).append("),replyHandler));\n");
		stubMethod.append("}\n\n"); 
		
		//add the created content to the stub
		stub.createMethod(stubMethod.toString(),null,true,null);
	}
	
	
	/**
	 * True as soon as any parameter's printed type is exactly "ReplyHandle"; an empty parameter
	 * list gives false.
	 */
	private boolean isRequest(IMethod method){
		//get the parameter types
		final String[] paramTypes = method.getParameterTypes();
		for(int i = 0; i<paramTypes.length; i++){
			//print the parameter type
			final String type = Signature.toString(paramTypes[i]);
			if(type.equals("ReplyHandle")){
				//if a reply handle is found return true
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Same shape as createRequestAccessMethod, but with TaskHandle, CallbackHandler, ServiceTask
	 * and DefaultTaskCallbackPair. The stub method returns the TaskHandle that
	 * operatingSystem.startTask yields, e.g. run(String job, TaskHandle t) becomes RunTask(String
	 * job) and "return operatingSystem.startTask(FooServiceID, new DefaultTaskCallbackPair(new
	 * RunTask(job),callbackHandler));".
	 */
	private void createTaskAccessMethod(IType stub, IMethod method, String serviceID) throws JavaModelException{
		final String[] paramNames = method.getParameterNames();
		final String[] paramTypes = method.getParameterTypes();
		StringBuffer stubMethod = new StringBuffer("public TaskHandle ").append(method.getElementName()).append("(");
		//create the task class
		String accessClassName = new StringBuffer(String.valueOf(method.getElementName())).append("Task").toString();
		//uppercase the first character
		char first = Character.toUpperCase(accessClassName.charAt(0));		
		accessClassName = new StringBuffer(String.valueOf(first)).append(accessClassName.substring(1)).toString();
		//the first TaskHandle parameter is not stored in the task class
		List paramTypeList = new ArrayList(Arrays.asList(paramTypes));
		List paramNameList = new ArrayList(Arrays.asList(paramNames));	
		// Drops only the first TaskHandle entry from the stored parameters, cutting names and
		// types at the same index.
		int taskIndex = paramTypeList.indexOf(Signature.createTypeSignature("TaskHandle",false));
		paramTypeList.remove(taskIndex);
		paramNameList.remove(taskIndex);		
		
		String[] modParamTypes = (String[])paramTypeList.toArray(new String[paramTypeList.size()]);
		String[] modParamNames = (String[])paramNameList.toArray(new String[paramNameList.size()]);
		
		IType accessorClass = createAccessClass(stub,accessClassName,modParamTypes,modParamNames,"ServiceTask");
		
		StringBuffer returnMethod = new StringBuffer("return operatingSystem.startTask(").append(serviceID).append(", new DefaultTaskCallbackPair(new ").append(accessorClass.getElementName()).append("(");
		StringBuffer handlerMethod = new StringBuffer("public void handle(ServiceID serviceID, Service service, TaskHandle taskHandle){\n((").append(stub.getParent().getElementName()).append(")service).").append(method.getElementName()).append("(\n");
		//create all the parameters - print them as a string in the correct format
		for(int j=0;j<paramTypes.length;j++){
			String type = Signature.toString(paramTypes[j]);
			//a TaskHandle parameter becomes a CallbackHandler in the stub and is not passed to the task class
			if(type.equals("TaskHandle")){
				stubMethod.append("CallbackHandler callbackHandler,");
				handlerMethod.append("taskHandle,");
			}
			else{
				stubMethod.append(new StringBuffer(String.valueOf(type)).append(" ").append(paramNames[j]).append(",").toString());
				returnMethod.append(new StringBuffer(String.valueOf(paramNames[j])).append(",").toString());
				handlerMethod.append(new StringBuffer(String.valueOf(paramNames[j])).append(",").toString());
			}
		}
		// Same trimming rule as for requests: when the TaskHandle is the only parameter, no
		// argument comma was written.
		if(paramTypes.length>1){
			returnMethod.deleteCharAt(returnMethod.length()-1);
		}
		stubMethod.deleteCharAt(stubMethod.length()-1);
		handlerMethod.deleteCharAt(handlerMethod.length()-1);
		//create handle method for the message
		
		accessorClass.createMethod(handlerMethod.append(");\n}\n\n").toString(),null,false,null);
		
		stubMethod.append("){\n");
		stubMethod.append(returnMethod).append("),callbackHandler));\n");
		stubMethod.append("}\n\n"); 
		
		//add the created content to the stub
		stub.createMethod(stubMethod.toString(),null,true,null);
	}
	
	/**
	 * True as soon as any parameter's printed type is exactly "TaskHandle"; this is checked before
	 * isRequest in run.
	 */
	private boolean isTask(IMethod method){
		//get the parameter types
		final String[] paramTypes = method.getParameterTypes();
		for(int i = 0; i<paramTypes.length; i++){
			//print the parameter type
			final String type = Signature.toString(paramTypes[i]);
			if(type.equals("TaskHandle")){
				//if a task handle is found return true
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Builds a signal forwarder: every parameter is stored in the message class, and the stub
	 * method returns nothing. Example: void ping(String s) gives PingSignal(String s) and a stub
	 * body of operatingSystem.sendSignal(FooServiceID, new PingSignal(s));
	 */
	private void createSignalAccessMethod(IType stub, IMethod method, String serviceID) throws JavaModelException{
		final String[] paramNames = method.getParameterNames();
		final String[] paramTypes = method.getParameterTypes();
		StringBuffer stubMethod = new StringBuffer("public void ").append(method.getElementName()).append("(");
		//create the signal class
		String accessClassName = new StringBuffer(String.valueOf(method.getElementName())).append("Signal").toString();
		//uppercase the first character
		char first = Character.toUpperCase(accessClassName.charAt(0));		
		accessClassName = new StringBuffer(String.valueOf(first)).append(accessClassName.substring(1)).toString();
		IType accessorClass = createAccessClass(stub,accessClassName,paramTypes,paramNames,"ServiceSignal");
		
		StringBuffer returnMethod = new StringBuffer("operatingSystem.sendSignal(").append(serviceID).append(", new ").append(accessorClass.getElementName()).append("(");
		StringBuffer handlerMethod = new StringBuffer("public void handle(ServiceID serviceID, Service service){\n((").append(stub.getParent().getElementName()).append(")service).").append(method.getElementName()).append("(\n");
		//create all the parameters - print them as a string in the correct format
		for(int j=0;j<paramTypes.length;j++){
			String type = Signature.toString(paramTypes[j]);
			stubMethod.append(new StringBuffer(String.valueOf(type)).append(" ").append(paramNames[j]).toString());
			returnMethod.append(paramNames[j]);
			handlerMethod.append(paramNames[j]);
			// Commas go between parameters rather than after each one, so nothing needs trimming
			// and a parameterless method yields empty argument lists.
			if(j<paramTypes.length-1){
				stubMethod.append(",");
				returnMethod.append(",");	
				handlerMethod.append(",");	
			}
		}
		
		//create handle method for the message
		
		accessorClass.createMethod(handlerMethod.append(");\n}\n\n").toString(),null,false,null);
		
		stubMethod.append("){\n");
		stubMethod.append(returnMethod).append("));\n");
		stubMethod.append("}\n\n"); 
		
		//add the created content to the stub
		stub.createMethod(stubMethod.toString(),null,true,null);
	}
	
	/**
	 * Builds a synchronous forwarder: the stub method returns the interface method's type by
	 * casting the Object that accessSynchronous yields. The handler returns the interface method's
	 * result as an Object.
	 */
	private void createSyncAccessMethod(IType stub,	IMethod method, String serviceID) throws JavaModelException{
		final String[] paramNames = method.getParameterNames();
		final String[] paramTypes = method.getParameterTypes();
		// Signature.toString turns the return-type signature into source text, e.g. "I" into "int"
		// and "QString;" into "String".
		final String retType = Signature.toString(method.getReturnType());
		StringBuffer stubMethod = new StringBuffer("public ").append(retType).append(" ").append(method.getElementName()).append("(");
		//create the access class
		String accessClassName = new StringBuffer(String.valueOf(method.getElementName())).append("SyncAccess").toString();
		//uppercase the first character
		char first = Character.toUpperCase(accessClassName.charAt(0));		
		accessClassName = new StringBuffer(String.valueOf(first)).append(accessClassName.substring(1)).toString();
		IType accessorClass = createAccessClass(stub,accessClassName,paramTypes,paramNames,"ServiceAccess");
		
		// Example: int size() gives SizeSyncAccess and a stub body of "return
		// (int)operatingSystem.accessSynchronous(FooServiceID, new SizeSyncAccess());".
		StringBuffer returnMethod = new StringBuffer("return (").append(retType).append(")operatingSystem.accessSynchronous(").append(serviceID).append(", new ").append(accessorClass.getElementName()).append("(");
		StringBuffer handlerMethod = new StringBuffer("public Object handle(ServiceID serviceID, Service service){\nreturn ((").append(stub.getParent().getElementName()).append(")service).").append(method.getElementName()).append("(\n");
		//create all the parameters - print them as a string in the correct format
		for(int j=0;j<paramTypes.length;j++){
			String type = Signature.toString(paramTypes[j]);
			stubMethod.append(new StringBuffer(String.valueOf(type)).append(" ").append(paramNames[j]).toString());
			returnMethod.append(paramNames[j]);
			handlerMethod.append(paramNames[j]);
			if(j<paramTypes.length-1){
				stubMethod.append(",");
				returnMethod.append(",");
				handlerMethod.append(",");	
			}
		}
		
		accessorClass.createMethod(handlerMethod.append(");\n}\n\n").toString(),null,false,null);
		
		stubMethod.append("){\n");
		stubMethod.append(returnMethod).append("));\n");
		stubMethod.append("}\n\n"); 
		
		//add the created content to the stub
		stub.createMethod(stubMethod.toString(),null,true,null);
	}
	
	/**
	 * Adds a private static final nested class implementing the given message interface. It has
	 * one field and constructor parameter per index-aligned entry of paramTypes and paramNames, a
	 * copy method returning this, and getReceiverServiceClass naming the interface. Callers build
	 * their generated code from the returned type's name, which may carry a numeric suffix.
	 */
	private IType createAccessClass(IType stub, String accessClassName, final String[] paramTypes, final String[] paramNames, String implement) throws JavaModelException {
		//check if there is an inner type named like that already
		IType testType = stub.getType(accessClassName);
		// Finds a free name: if "FooSignal" exists, "FooSignal1" is tried with suffix "1" and val
		// 2, then "FooSignal2", and so on. The suffix of the first missing name is kept, and it
		// stays empty when the plain name is free.
		int val = 1;
		String suffix = ""; 
		while(testType.exists()){
			testType = stub.getType(new StringBuffer(String.valueOf(accessClassName)).append(val).toString());
			suffix = String.valueOf(val);
			val++;
		}
		accessClassName = new StringBuffer(String.valueOf(accessClassName)).append(suffix).toString();
		IType accessorClass = stub.createType(new StringBuffer("private static final class ").append(accessClassName).append(" implements ").append(implement).append("{\n}\n").toString(),null,false,null);
		
		//make a constructor with all parameters given and note their values
		//create all the constructor parameters and parameter fields
		StringBuffer constructor = new StringBuffer("public ").append(accessClassName).append("(");
		StringBuffer assignments = new StringBuffer();
		for(int i=0; i<paramTypes.length;i++){
			final String type = Signature.toString(paramTypes[i]);
			// Fields reuse the parameter names so that the assignments "this.x=x" line up; for
			// (int id) this gives "private int id;" and "public GetRequest(int id){ this.id=id;
			// }".
			accessorClass.createField(new StringBuffer("private ").append(type).append(" ").append(paramNames[i]).append(";\n").toString(),null,false,null);
			constructor.append(new StringBuffer(String.valueOf(type)).append(" ").append(paramNames[i]).toString());
			assignments.append(new StringBuffer("this.").append(paramNames[i]).append("=").append(paramNames[i]).append(";\n").toString());
			// Separating commas only, so a class with no parameters gets a no-argument
			// constructor.
			if(i<paramTypes.length-1){
				constructor.append(",");
			}
		}
		constructor.append("){\n");
		constructor.append(assignments).append("}\n\n");
		accessorClass.createMethod(constructor.toString(),null,false,null);
		
		//create copy method for the message
		accessorClass.createMethod("public Dispatchable copy(){\n return this;\n}\n\n",null,false,null);
		
		// The receiver class is the interface enclosing the stub, the same type the handle methods
		// cast the service to.
		accessorClass.createMethod(new StringBuffer("public Class getReceiverServiceClass(){\n return ").append(stub.getParent().getElementName()).append(".class;\n}\n\n").toString(),null,false,null);
		return accessorClass;
	}
	
	/**
	 * Adds the two fields every generated call reads and a constructor that sets both. Returns the
	 * service-ID field name, <serviceName>ServiceID, which run and each access-method helper
	 * splice into the generated code. Example: Foo gives FooServiceID and the constructor
	 * FooStub(RuntimeOperatingSystem operatingSystem, ServiceID FooServiceID).
	 */
	private String createConstructor(IType stub, String serviceName) throws JavaModelException{
		String serviceID = new StringBuffer(String.valueOf(serviceName)).append("ServiceID").toString();
		//create the operating system field
		stub.createField("private RuntimeOperatingSystem operatingSystem;\n",null,false,null);
		//create the service field
		stub.createField(new StringBuffer("private ServiceID ").append(serviceID).append(";\n").toString(),null,false,null);
		//create the constructor
		stub.createMethod(new StringBuffer("public ").append(stub.getElementName()).append("(RuntimeOperatingSystem operatingSystem, ServiceID ").append(serviceID).append(")\n").append("{\n").append("this.operatingSystem=operatingSystem;\n").append("this.").append(serviceID).append("=").append(serviceID).append(";\n").append("}\n\n").toString(),null,false,null);
		return serviceID;
	}
	
	/* 
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {}
	
}
