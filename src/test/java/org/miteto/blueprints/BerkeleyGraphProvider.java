/*
 * Supplies TinkerPop's test suites with in-memory TinkerGraph instances. The base configuration
 * names the graph class and its ID handling, clear closes the graph, and getImplementations lists
 * the concrete classes behind the graph's elements. The nested Computer provider sends each
 * traversal through a graph computer.
 */
package org.miteto.blueprints;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;
import org.apache.tinkerpop.gremlin.AbstractGraphProvider;
import org.apache.tinkerpop.gremlin.GraphProvider;
import org.apache.tinkerpop.gremlin.LoadGraphWith;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.tinkergraph.process.computer.TinkerGraphComputer;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerEdge;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerElement;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerProperty;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerVertex;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerVertexProperty;

/**
 * Stands in for the BerkeleyJE graph, which this project doesn't hold: hands the process suites
 * TinkerPop's in-memory TinkerGraph.
 */
public class BerkeleyGraphProvider extends AbstractGraphProvider {

    @Override
    public Map<String, Object> getBaseConfiguration(String graphName, Class<?> test, String testMethodName,
                                                    LoadGraphWith.GraphData loadGraphWith) {
        // A fresh map on each call, so the CREW setting never carries over to other data sets.
        Map<String, Object> configuration = new HashMap<>();
        configuration.put(Graph.GRAPH, TinkerGraph.class.getName());
        // Vertices, edges and vertex properties all use the INTEGER ID manager.
        configuration.put(TinkerGraph.GREMLIN_TINKERGRAPH_VERTEX_ID_MANAGER, "INTEGER");
        configuration.put(TinkerGraph.GREMLIN_TINKERGRAPH_EDGE_ID_MANAGER, "INTEGER");
        configuration.put(TinkerGraph.GREMLIN_TINKERGRAPH_VERTEX_PROPERTY_ID_MANAGER, "INTEGER");
        // The crew data gives a vertex several values of one property, which needs list
        // cardinality by default.
        if (loadGraphWith == LoadGraphWith.GraphData.CREW) {
            configuration.put(TinkerGraph.GREMLIN_TINKERGRAPH_DEFAULT_VERTEX_PROPERTY_CARDINALITY, "list");
        }
        return configuration;
    }

    @Override
    public void clear(Graph graph, Configuration configuration) throws Exception {
        // A test may end without a graph, so null is skipped.
        if (graph != null) {
            graph.close();
        }
    }

    @Override
    public Set<Class> getImplementations() {
        // Concrete TinkerGraph classes reported to the suites for the elements they create.
        return Set.of(TinkerEdge.class, TinkerElement.class, TinkerGraph.class, TinkerProperty.class,
            TinkerVertex.class, TinkerVertexProperty.class);
    }

    /**
     * Runs the traversals on TinkerGraph's graph computer.
     */
    @GraphProvider.Descriptor(computer = TinkerGraphComputer.class)
    public static class Computer extends BerkeleyGraphProvider {

        @Override
        public GraphTraversalSource traversal(Graph graph) {
            // A new source on every call, so each test's traversals go through the computer.
            return graph.traversal().withComputer();
        }
    }
}
