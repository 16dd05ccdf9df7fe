/*
 * Either links the library and its example into example/main.js, or links the library with its
 * tests into driver/target/test.js and runs every munit suite in headless Chromium, then exits
 * with the result as the process status. The mode comes from args(0) and the project root from
 * args(1). Each classpath is read from a text file under lib/target. For tests, Selenium browsers
 * are opened through a factory that records each one so they can be quit at the end. Suites are
 * found on disk and run to completion, and their pass and fail events are counted.
 */
package dalsanex.driver

import java.nio.file.{Files, Path, Paths}
import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import org.openqa.selenium.{Capabilities, WebDriver}
import org.openqa.selenium.chrome.{ChromeDriver, ChromeOptions}
import org.openqa.selenium.remote.server.{DriverFactory, DriverProvider}
import org.scalajs.jsenv.Input
import org.scalajs.jsenv.selenium.SeleniumJSEnv
import org.scalajs.linker.{MemOutputDirectory, PathIRContainer, StandardImpl}
import org.scalajs.linker.interface.{ModuleInitializer, StandardConfig}
import org.scalajs.logging.{Level, ScalaConsoleLogger}
import org.scalajs.testing.adapter.TestAdapter
import sbt.testing._

/** Links the library's Scala.js IR and runs its munit suites in headless Chromium (`test`),
  * or links the example page into example/main.js (`link`). */
object Driver {
  /**
   * Waits with no timeout, so a link that never completes blocks the driver forever.
   */
  private def await[T](future: Future[T]): T = Await.result(future, Duration.Inf)

  private def link(classpath: Seq[Path], initializer: ModuleInitializer, out: Path): Unit = {
    val cache = StandardImpl.irFileCache().newCache
    // fromClasspath yields the IR containers together with their paths; only the containers are
    // passed on to the cache, which reads them into IR files.
    val irFiles = await(PathIRContainer.fromClasspath(classpath).flatMap(found => cache.cached(found._1)))
    val output = MemOutputDirectory()
    val linker = StandardImpl.linker(StandardConfig().withSourceMap(false))
    await(linker.link(irFiles, Seq(initializer), output, new ScalaConsoleLogger(Level.Warn)))
    // With the default output naming, the single linked module is named main.js, so .get throws
    // only if the link produced nothing. Files.write replaces any earlier file.
    Files.write(out, output.content("main.js").get)
  }

  def main(args: Array[String]): Unit = {
    // A missing argument throws ArrayIndexOutOfBoundsException before any work starts.
    val root = Paths.get(args(1)).toAbsolutePath.normalize
    val lib = root.resolve("lib/target")
    def classpath(file: String): Seq[Path] =
      // The file is trimmed before splitting on the platform path separator, so a trailing newline
      // does not end up in the last path.
      new String(Files.readAllBytes(lib.resolve(file))).trim.split(java.io.File.pathSeparator).map(Paths.get(_))
    // Any mode other than link or test raises a MatchError.
    val code = args(0) match {
      case "link" =>
        link(Seq(lib.resolve("classes"), lib.resolve("test-classes/example")) ++ classpath("classpath.txt"),
          ModuleInitializer.mainMethodWithArgs("example.Main", "main"), root.resolve("example/main.js"))
        0
      case "test" => test(root, lib, classpath("test-classpath.txt"))
    }
    // The exit status is 0 after a link and the result of test otherwise.
    sys.exit(code)
  }

  private def test(root: Path, lib: Path, classpath: Seq[Path]): Int = {
    val testJs = root.resolve("driver/target/test.js")
    val testClasses = lib.resolve("test-classes")
    // The test bridge's start method is the entry point that lets TestAdapter talk to the linked
    // code inside the browser.
    link(Seq(lib.resolve("classes"), testClasses) ++ classpath,
      ModuleInitializer.mainMethod("org.scalajs.testing.bridge.Bridge", "start"), testJs)

    val options = new ChromeOptions().setBinary("/usr/bin/chromium").setHeadless(true).addArguments("--no-sandbox",
      "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync")
    // This buffer is filled by the factory and emptied into quit() calls in the finally block.
    val drivers = ListBuffer[ChromeDriver]()
    val factory = new DriverFactory {
      def registerDriverProvider(provider: DriverProvider): Unit = ()
      // Synchronized on the buffer, so concurrent driver creations cannot interleave their
      // appends.
      def newInstance(capabilities: Capabilities): WebDriver = drivers.synchronized {
        val driver = new ChromeDriver(options)
        drivers += driver
        driver
      }
    }
    // withKeepAlive(true) leaves each browser running after its run, which is why the finally
    // block quits the recorded drivers itself.
    val env = new SeleniumJSEnv(options, SeleniumJSEnv.Config().withKeepAlive(true).withDriverFactory(factory))
    // plotly.min.js is listed before test.js, so the global Plotly already exists when the tests
    // run.
    val plotly = root.resolve("node_modules/plotly.js-dist-min/plotly.min.js")
    val adapter = new TestAdapter(env, Seq(Input.Script(plotly), Input.Script(testJs)),
      TestAdapter.Config().withLogger(new ScalaConsoleLogger(Level.Warn)))

    var passed, failed = 0
    try {
      // Looks for munit.Framework only; .head.get throws if the framework is not found in the
      // linked code.
      val framework = adapter.loadFrameworks(List(List("munit.Framework"))).head.get
      val runner = framework.runner(Array("+l"), Array.empty, null)
      // Suites are found by file name. For example, dalsanex/pse/PSESuite.sjsir becomes
      // dalsanex.pse.PSESuite, while PSESuite$.sjsir is skipped because it does not end in
      // Suite.sjsir.
      val suites = Files.walk(testClasses).iterator.asScala.map(testClasses.relativize(_).toString)
        .filter(_.endsWith("Suite.sjsir")).map(_.stripSuffix(".sjsir").replace('/', '.')).toSeq
      val handler = new EventHandler {
        // Synchronized because tasks may report from other threads while the shared counters are
        // updated. Outcomes other than success, failure and error (such as skipped or ignored) are
        // not counted.
        def handle(event: Event): Unit = synchronized {
          event.status match {
            case Status.Success => passed += 1
            case Status.Failure | Status.Error => failed += 1
            case _ =>
          }
        }
      }
      val logger = new Logger {
        def ansiCodesSupported = false
        def error(message: String): Unit = println(message)
        def warn(message: String): Unit = println(message)
        def info(message: String): Unit = println(message)
        def debug(message: String): Unit = ()
        def trace(throwable: Throwable): Unit = throwable.printStackTrace()
      }
      // Runs each task in turn, and then recursively runs the nested tasks it returns, depth
      // first.
      def execute(tasks: Seq[Task]): Unit = tasks.foreach(task => execute(task.execute(handler, Array(logger))))
      // Every suite uses the framework's first fingerprint, and a SuiteSelector runs the whole
      // suite.
      execute(runner.tasks(suites.map(new TaskDef(_, framework.fingerprints()(0), false, Array(new SuiteSelector))).toArray))
      runner.done()
    } finally {
      // This runs even when framework loading throws, so no browser is left open. The adapter is
      // closed before the browsers are quit.
      adapter.close()
      drivers.foreach(_.quit())
    }
    println(s"munit: $passed passed, $failed failed")
    // A run with no passing test also fails. For example, 12 passed and 0 failed gives 0, while 0
    // passed and 0 failed (no suites found) gives 1.
    if (failed > 0 || passed == 0) 1 else 0
  }
}
