package app.vector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.math.Vector2;

/**
 * Navigation graph: nodes under sparse integer ids, each with a 2D position (x, depth), joined
 * by undirected edges.
 */
public final class Route {
	private final Map<Integer, Node> nodes = new LinkedHashMap<>();
	private final ArrayList<Edge> edges = new ArrayList<>();

	public final Node addNode(int id, Vector2 position) {
		Node node = new Node(id, position);
		this.nodes.put(id, node);
		return node;
	}

	/**
	 * Both ids must have been added; an unknown id fails here rather than when the edge is used.
	 */
	public final void connect(int from, int to) {
		this.node(from);
		this.node(to);
		this.edges.add(new Edge(from, to));
	}

	public final Node node(int id) {
		Node node = this.nodes.get(id);
		if (node == null) {
			throw new IllegalArgumentException("node not found, id=" + id);
		}
		return node;
	}

	public final Node getNode(int id) {
		return this.node(id);
	}

	public final Node findNode(int id) {
		return this.node(id);
	}

	public final Map<Integer, Node> nodes() {
		return this.nodes;
	}

	public final int edgeCount() {
		return this.edges.size();
	}

	public final Edge edgeAt(int i) {
		return this.edges.get(i);
	}

	/**
	 * Id of the node closest to p, or -1 for an empty graph.
	 */
	public static int findNearestNodeId(Route route, Vector2 p) {
		int best = -1;
		float bestDistance = Float.MAX_VALUE;
		for (Node node : route.nodes.values()) {
			float d = node.position.minus(p).length();
			if (d < bestDistance) {
				bestDistance = d;
				best = node.id;
			}
		}
		return best;
	}

	public static final class Node {
		private final int id;
		private final Vector2 position;

		public Node(int id, Vector2 position) {
			this.id = id;
			this.position = position;
		}

		public final Vector2 getPosition() {
			return this.position;
		}

		public final Vector2 position() {
			return this.position;
		}
	}

	public static final class Edge {
		private final int from;
		private final int to;

		public Edge(int from, int to) {
			this.from = from;
			this.to = to;
		}

		public final int from() {
			return this.from;
		}

		public final int to() {
			return this.to;
		}
	}
}
