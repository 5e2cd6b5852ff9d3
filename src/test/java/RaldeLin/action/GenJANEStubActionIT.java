/*
 * Integration tests that run the stub-generating action through the workbench UI against one Java
 * project, built once and shared by every test. createProject sets up the project, type writes a
 * source file into its default package, and pick selects an element in the Package Explorer and
 * fires the context-menu item. While the action runs, pick also collects and closes any message
 * dialog it opens. Each test then checks the rewritten source with the whitespace-blind assertHas,
 * or checks the returned dialog text. Files created by earlier tests stay in the project, so each
 * test uses its own type names.
 */
package RaldeLin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Runs the action in the running workbench: the type is selected in the
 * Package Explorer and the item that plugin.xml contributes to its context
 * menu is picked.
 */
public class GenJANEStubActionIT {

	/**
	 * Set once in createProject; type, pick and the tests all read it.
	 */
	private static IJavaProject project;

	@BeforeClass
	public static void createProject() throws Exception{
		//no build runs beside the action and holds it up
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription settings = workspace.getDescription();
		settings.setAutoBuilding(false);
		workspace.setDescription(settings);
		IProject p = workspace.getRoot().getProject("jane");
		p.create(null);
		p.open(null);
		IProjectDescription description = p.getDescription();
		// The Java nature replaces any other natures, so JavaCore.create yields a Java project
		// that can take a classpath.
		description.setNatureIds(new String[]{JavaCore.NATURE_ID});
		p.setDescription(description, null);
		project = JavaCore.create(p);
		// The source entry is the project root itself, so the default package sits at the top of
		// the project. The JRE container lets findType resolve java.lang.Runnable in the read-only
		// test.
		project.setRawClasspath(new IClasspathEntry[]{
			JavaCore.newSourceEntry(p.getFullPath()),
			JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER"))}, p.getFullPath(), null);
	}

	private static IType type(String name, String source) throws Exception{
		// Passing true as the force flag replaces a unit of the same name. The returned handle
		// names the top-level type after the file, so the source must declare a type of that name.
		ICompilationUnit unit = project.getPackageFragmentRoot(project.getProject()).getPackageFragment("")
			.createCompilationUnit(name + ".java", source, true, null);
		return unit.getType(name);
	}

	/*
	 * Selects the element in the Package Explorer and picks the contributed
	 * menu item, or where the menu has none runs the action as the item would.
	 * Returns the text of the error dialog that the action opened, or null.
	 */
	private static String pick(Object element) throws Exception{
		// Display.getCurrent returns the display only on the UI thread, so pick must be called
		// there.
		final Display display = Display.getCurrent();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IPackagesViewPart view = (IPackagesViewPart) page.showView(JavaUI.ID_PACKAGES);
		page.activate(view);
		//the view shows a new element only after it has processed the change
		for(int i = 0; i < 50 && !element.equals(((IStructuredSelection) view.getTreeViewer().getSelection()).getFirstElement()); i++){
			Thread.sleep(100);
			while(display.readAndDispatch());
			view.selectAndReveal(element);
		}
		while(display.readAndDispatch());
		// Firing Show lets the menu's listeners fill in its contributed items as if it had opened,
		// and the Hide sent afterwards pairs with it.
		Menu menu = view.getTreeViewer().getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem item = null;
		for(MenuItem each : menu.getItems()){
			// Items are matched by label text, and if several match, the last one is kept.
			if("Generate JANE stubs".equals(each.getText()))
				item = each;
		}
		menu.notifyListeners(SWT.Hide, new Event());
		//plugin.xml contributes the item to types only
		assertEquals(element instanceof IType, item != null);
		// Both values are final so the timer's anonymous Runnable can use them. The array carries
		// the flag, which is set only after the action returns.
		final StringBuffer dialog = new StringBuffer();
		final boolean[] done = new boolean[1];
		// The timer runs on the UI thread while a modal dialog spins the event loop. For each
		// MessageDialog shell, it records "title: " followed by the label texts, then closes the
		// dialog so the action can go on. It re-arms every 100 ms until done is set.
		display.timerExec(100, new Runnable(){
			public void run(){
				for(Shell shell : display.getShells()){
					if(shell.getData() instanceof MessageDialog){
						labels(shell, dialog.append(shell.getText()).append(": "));
						((MessageDialog) shell.getData()).close();
					}
				}
				if(!done[0])
					display.timerExec(100, this);
			}
		});
		// Without a menu item, the action is run directly with a null argument, so non-type
		// elements still reach its error path.
		if(item != null)
			item.notifyListeners(SWT.Selection, new Event());
		else
			new GenJANEStubAction().run(null);
		done[0] = true;
		// An empty buffer gives null, which the success tests assert.
		return dialog.length() == 0 ? null : dialog.toString();
	}

	/**
	 * Walks the widget tree depth-first and appends each label's text with no separator between
	 * them.
	 */
	private static void labels(Control control, StringBuffer text){
		if(control instanceof Label)
			text.append(((Label) control).getText());
		if(control instanceof Composite)
			for(Control child : ((Composite) control).getChildren())
				labels(child, text);
	}

	private static void assertHas(String source, String part){
		// Both strings lose all whitespace, so line breaks and indentation chosen by the formatter
		// do not matter. The failure message shows the part and the whole source.
		assertTrue(part + " in\n" + source, source.replaceAll("\\s", "").contains(part.replaceAll("\\s", "")));
	}

	@Test
	public void generatesStubForEachKindOfMethod() throws Exception{
		// Each method is one kind: a TaskHandle first parameter gives startTask with a
		// CallbackHandler, a ReplyHandle gives sendRequest with a ReplyHandler, a plain void
		// method gives sendSignal, and a return value gives accessSynchronous cast back to that
		// type.
		IType type = type("Clock", "public interface Clock {\n\tvoid start(TaskHandle handle, int delay);\n\tvoid ask(ReplyHandle handle, String question);\n\tvoid tick(int times);\n\tlong time(int zone);\n}\n");
		assertNull(pick(type));
		String source = type.getCompilationUnit().getSource();
		assertHas(source, "public static final class ClockStub");
		//formatted: the constructor's brace stands on its line
		assertTrue(source, source.contains("\t\tpublic ClockStub(RuntimeOperatingSystem operatingSystem, ServiceID ClockServiceID) {\n"));
		assertHas(source, "public void registerAtService() { operatingSystem.registerAtService(ClockServiceID, Clock.class); }");
		assertHas(source, "public void unregisterAtService() { operatingSystem.unregisterAtService(ClockServiceID, Clock.class); }");
		assertHas(source, "public TaskHandle start(CallbackHandler callbackHandler, int delay) { return operatingSystem.startTask(ClockServiceID, new DefaultTaskCallbackPair(new StartTask(delay), callbackHandler)); }");
		assertHas(source, "private static final class StartTask implements ServiceTask");
		assertHas(source, "((Clock) service).start(taskHandle, delay);");
		assertHas(source, "public void ask(ReplyHandler replyHandler, String question) { operatingSystem.sendRequest(ClockServiceID, new DefaultRequestHandlerPair(new AskRequest(question), replyHandler)); }");
		assertHas(source, "private static final class AskRequest implements ServiceRequest");
		assertHas(source, "public void tick(int times) { operatingSystem.sendSignal(ClockServiceID, new TickSignal(times)); }");
		assertHas(source, "private static final class TickSignal implements ServiceSignal");
		assertHas(source, "public long time(int zone) { return (long) operatingSystem.accessSynchronous(ClockServiceID, new TimeSyncAccess(zone)); }");
		assertHas(source, "private static final class TimeSyncAccess implements ServiceAccess");
		assertHas(source, "return ((Clock) service).time(zone);");
	}

	@Test
	public void namesAccessClassesOfOverloadsApart() throws Exception{
		// The overloads share a name. reset() gets ResetSignal, and reset(int) gets ResetSignal1.
		IType type = type("Lamp", "public interface Lamp {\n\tvoid reset();\n\tvoid reset(int level);\n}\n");
		assertNull(pick(type));
		String source = type.getCompilationUnit().getSource();
		assertHas(source, "new ResetSignal()");
		assertHas(source, "new ResetSignal1(level)");
		assertHas(source, "class ResetSignal implements ServiceSignal");
		assertHas(source, "class ResetSignal1 implements ServiceSignal");
	}

	@Test
	public void refusesWhatIsNotAnInterfaceItMayChange() throws Exception{
		IType plain = type("Plain", "public class Plain {\n}\n");
		ICompilationUnit unit = plain.getCompilationUnit();
		String source = unit.getSource();
		String title = GenJANEStubAction.NAME + ": ";
		// A class gets the interface message, while the compilation unit and package fragment
		// below reach the types-only message through the direct run in pick.
		assertEquals(title + "Can only generate Stubs for an interface.", pick(plain));
		assertEquals(title + "Generate JANE stubs works for types only.", pick(unit));
		assertEquals(title + "Generate JANE stubs works for types only.", pick(project.getPackageFragmentRoot(project.getProject()).createPackageFragment("jane", true, null)));
		// The refusals must leave the file unchanged.
		assertEquals(source, unit.getSource());
		IType runnable = project.findType("java.lang.Runnable");
		assertNotNull(runnable);
		// Runnable comes from the JRE container, a binary type that cannot be edited.
		assertEquals(title + "Type is read-only and can't be modified.", pick(runnable));
	}
}
