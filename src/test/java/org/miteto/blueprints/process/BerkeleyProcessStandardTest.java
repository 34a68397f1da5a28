/*
 * Runs the process tests through the BerkeleyProcessStandardSuite runner, on TinkerGraph instances
 * from BerkeleyGraphProvider with plain traversals.
 */
package org.miteto.blueprints.process;

import org.apache.tinkerpop.gremlin.GraphProviderClass;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.junit.runner.RunWith;
import org.miteto.blueprints.BerkeleyGraphProvider;

@RunWith(BerkeleyProcessStandardSuite.class)
@GraphProviderClass(provider = BerkeleyGraphProvider.class, graph = TinkerGraph.class)
public class BerkeleyProcessStandardTest {
}
