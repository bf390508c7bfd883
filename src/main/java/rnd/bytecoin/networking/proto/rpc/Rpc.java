package rnd.bytecoin.networking.proto.rpc;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.BlockingService;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import com.google.protobuf.RpcUtil;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import rnd.bytecoin.networking.proto.messages.Messages;

public final class Rpc {
	private static Descriptors.FileDescriptor descriptor;

	static {
		String[] descriptorData = {
				"\n\trpc.proto\u0012\u0017rnd.bytecoin.networking\u001a" +
						"\u000emessages.proto2\u00c9\u0003\n\u0004Node\u0012i\n\u0013Sync" +
						"BlockchainState\u0012(.rnd.bytecoin.networ" +
						"king.BlockchainState\u001a(.rnd.bytecoin.n" +
						"etworking.BlockchainDelta\u0012Q\n\bGetBloc" +
						"k\u0012%.rnd.bytecoin.networking.BlockRequ" +
						"est\u001a\u001e.rnd.bytecoin.networking.Bloc" +
						"k\u0012I\n\bNewBlock\u0012\u001e.rnd.bytecoin.net" +
						"working.Block\u001a\u001d.rnd.bytecoin.netw" +
						"orking.Void\u0012a\n\026GetPoolingTransaction" +
						"s\u0012\u001d.rnd.bytecoin.networking.Void\u001a" +
						"(.rnd.bytecoin.networking.TransactionLis" +
						"t\u0012U\n\016NewTransaction\u0012$.rnd.bytecoin." +
						"networking.Transaction\u001a\u001d.rnd.byte" +
						"coin.networking.VoidB&\n!rnd.bytecoin.net" +
						"working.proto.rpc\u0088\u0001\u0001"
		};
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
			public ExtensionRegistry assignDescriptors(
					Descriptors.FileDescriptor root) {
				descriptor = root;
				return null;
			}
		};
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new Descriptors.FileDescriptor[]{
						Messages.getDescriptor(),
				}, assigner);
	}

	private Rpc() {
	}

	public static void registerAllExtensions(
			ExtensionRegistry registry) {
	}

	public static abstract class Node implements Service {
		protected Node() {
		}

		public interface Interface {
			public abstract void syncBlockchainState(
					RpcController controller,
					Messages.BlockchainState request,
					RpcCallback<Messages.BlockchainDelta> done);

			public abstract void getBlock(
					RpcController controller,
					Messages.BlockRequest request,
					RpcCallback<Messages.Block> done);

			public abstract void newBlock(
					RpcController controller,
					Messages.Block request,
					RpcCallback<Messages.Void> done);

			public abstract void getPoolingTransactions(
					RpcController controller,
					Messages.Void request,
					RpcCallback<Messages.TransactionList> done);

			public abstract void newTransaction(
					RpcController controller,
					Messages.Transaction request,
					RpcCallback<Messages.Void> done);

		}

		public static Service newReflectiveService(
				final Interface impl) {
			return new Node() {
				@Override
				public void syncBlockchainState(
						RpcController controller,
						Messages.BlockchainState request,
						RpcCallback<Messages.BlockchainDelta> done) {
					impl.syncBlockchainState(controller, request, done);
				}

				@Override
				public void getBlock(
						RpcController controller,
						Messages.BlockRequest request,
						RpcCallback<Messages.Block> done) {
					impl.getBlock(controller, request, done);
				}

				@Override
				public void newBlock(
						RpcController controller,
						Messages.Block request,
						RpcCallback<Messages.Void> done) {
					impl.newBlock(controller, request, done);
				}

				@Override
				public void getPoolingTransactions(
						RpcController controller,
						Messages.Void request,
						RpcCallback<Messages.TransactionList> done) {
					impl.getPoolingTransactions(controller, request, done);
				}

				@Override
				public void newTransaction(
						RpcController controller,
						Messages.Transaction request,
						RpcCallback<Messages.Void> done) {
					impl.newTransaction(controller, request, done);
				}

			};
		}

		public static BlockingService
		newReflectiveBlockingService(final BlockingInterface impl) {
			return new BlockingService() {
				@Override
				public final Descriptors.ServiceDescriptor getDescriptorForType() {
					return getDescriptor();
				}

				@Override
				public final Message callBlockingMethod(
						Descriptors.MethodDescriptor method,
						RpcController controller,
						Message request) throws ServiceException {
					if (method.getService() != getDescriptor()) {
						throw new IllegalArgumentException(
								"Service.callBlockingMethod() given method descriptor for " +
										"wrong service type.");
					}
					switch (method.getIndex()) {
						case 0:
							return impl.syncBlockchainState(controller, (Messages.BlockchainState) request);
						case 1:
							return impl.getBlock(controller, (Messages.BlockRequest) request);
						case 2:
							return impl.newBlock(controller, (Messages.Block) request);
						case 3:
							return impl.getPoolingTransactions(controller, (Messages.Void) request);
						case 4:
							return impl.newTransaction(controller, (Messages.Transaction) request);
						default:
							throw new AssertionError("Can't get here.");
					}
				}

				@Override
				public final Message getRequestPrototype(
						Descriptors.MethodDescriptor method) {
					if (method.getService() != getDescriptor()) {
						throw new IllegalArgumentException(
								"Service.getRequestPrototype() given method " +
										"descriptor for wrong service type.");
					}
					switch (method.getIndex()) {
						case 0:
							return Messages.BlockchainState.getDefaultInstance();
						case 1:
							return Messages.BlockRequest.getDefaultInstance();
						case 2:
							return Messages.Block.getDefaultInstance();
						case 3:
							return Messages.Void.getDefaultInstance();
						case 4:
							return Messages.Transaction.getDefaultInstance();
						default:
							throw new AssertionError("Can't get here.");
					}
				}

				@Override
				public final Message getResponsePrototype(
						Descriptors.MethodDescriptor method) {
					if (method.getService() != getDescriptor()) {
						throw new IllegalArgumentException(
								"Service.getResponsePrototype() given method " +
										"descriptor for wrong service type.");
					}
					switch (method.getIndex()) {
						case 0:
							return Messages.BlockchainDelta.getDefaultInstance();
						case 1:
							return Messages.Block.getDefaultInstance();
						case 2:
							return Messages.Void.getDefaultInstance();
						case 3:
							return Messages.TransactionList.getDefaultInstance();
						case 4:
							return Messages.Void.getDefaultInstance();
						default:
							throw new AssertionError("Can't get here.");
					}
				}

			};
		}

		public abstract void syncBlockchainState(
				RpcController controller,
				Messages.BlockchainState request,
				RpcCallback<Messages.BlockchainDelta> done);

		public abstract void getBlock(
				RpcController controller,
				Messages.BlockRequest request,
				RpcCallback<Messages.Block> done);

		public abstract void newBlock(
				RpcController controller,
				Messages.Block request,
				RpcCallback<Messages.Void> done);

		public abstract void getPoolingTransactions(
				RpcController controller,
				Messages.Void request,
				RpcCallback<Messages.TransactionList> done);

		public abstract void newTransaction(
				RpcController controller,
				Messages.Transaction request,
				RpcCallback<Messages.Void> done);

		public static final
		Descriptors.ServiceDescriptor
		getDescriptor() {
			return Rpc.getDescriptor().getServices().get(0);
		}

		@Override
		public final Descriptors.ServiceDescriptor getDescriptorForType() {
			return getDescriptor();
		}

		@Override
		public final void callMethod(
				Descriptors.MethodDescriptor method,
				RpcController controller,
				Message request,
				RpcCallback<Message> done) {
			if (method.getService() != getDescriptor()) {
				throw new IllegalArgumentException(
						"Service.callMethod() given method descriptor for wrong " +
								"service type.");
			}
			switch (method.getIndex()) {
				case 0:
					this.syncBlockchainState(controller, (Messages.BlockchainState) request,
							RpcUtil.<Messages.BlockchainDelta>specializeCallback(
									done));
					return;
				case 1:
					this.getBlock(controller, (Messages.BlockRequest) request,
							RpcUtil.<Messages.Block>specializeCallback(
									done));
					return;
				case 2:
					this.newBlock(controller, (Messages.Block) request,
							RpcUtil.<Messages.Void>specializeCallback(
									done));
					return;
				case 3:
					this.getPoolingTransactions(controller, (Messages.Void) request,
							RpcUtil.<Messages.TransactionList>specializeCallback(
									done));
					return;
				case 4:
					this.newTransaction(controller, (Messages.Transaction) request,
							RpcUtil.<Messages.Void>specializeCallback(
									done));
					return;
				default:
					throw new AssertionError("Can't get here.");
			}
		}

		@Override
		public final Message getRequestPrototype(
				Descriptors.MethodDescriptor method) {
			if (method.getService() != getDescriptor()) {
				throw new IllegalArgumentException(
						"Service.getRequestPrototype() given method " +
								"descriptor for wrong service type.");
			}
			switch (method.getIndex()) {
				case 0:
					return Messages.BlockchainState.getDefaultInstance();
				case 1:
					return Messages.BlockRequest.getDefaultInstance();
				case 2:
					return Messages.Block.getDefaultInstance();
				case 3:
					return Messages.Void.getDefaultInstance();
				case 4:
					return Messages.Transaction.getDefaultInstance();
				default:
					throw new AssertionError("Can't get here.");
			}
		}

		@Override
		public final Message getResponsePrototype(
				Descriptors.MethodDescriptor method) {
			if (method.getService() != getDescriptor()) {
				throw new IllegalArgumentException(
						"Service.getResponsePrototype() given method " +
								"descriptor for wrong service type.");
			}
			switch (method.getIndex()) {
				case 0:
					return Messages.BlockchainDelta.getDefaultInstance();
				case 1:
					return Messages.Block.getDefaultInstance();
				case 2:
					return Messages.Void.getDefaultInstance();
				case 3:
					return Messages.TransactionList.getDefaultInstance();
				case 4:
					return Messages.Void.getDefaultInstance();
				default:
					throw new AssertionError("Can't get here.");
			}
		}

		public static Stub newStub(
				RpcChannel channel) {
			return new Stub(channel);
		}

		public static final class Stub extends Node implements Interface {
			private final RpcChannel channel;

			private Stub(RpcChannel channel) {
				this.channel = channel;
			}

			public RpcChannel getChannel() {
				return channel;
			}

			@Override
			public void syncBlockchainState(
					RpcController controller,
					Messages.BlockchainState request,
					RpcCallback<Messages.BlockchainDelta> done) {
				channel.callMethod(
						getDescriptor().getMethods().get(0),
						controller,
						request,
						Messages.BlockchainDelta.getDefaultInstance(),
						RpcUtil.generalizeCallback(
								done,
								Messages.BlockchainDelta.class,
								Messages.BlockchainDelta.getDefaultInstance()));
			}

			@Override
			public void getBlock(
					RpcController controller,
					Messages.BlockRequest request,
					RpcCallback<Messages.Block> done) {
				channel.callMethod(
						getDescriptor().getMethods().get(1),
						controller,
						request,
						Messages.Block.getDefaultInstance(),
						RpcUtil.generalizeCallback(
								done,
								Messages.Block.class,
								Messages.Block.getDefaultInstance()));
			}

			@Override
			public void newBlock(
					RpcController controller,
					Messages.Block request,
					RpcCallback<Messages.Void> done) {
				channel.callMethod(
						getDescriptor().getMethods().get(2),
						controller,
						request,
						Messages.Void.getDefaultInstance(),
						RpcUtil.generalizeCallback(
								done,
								Messages.Void.class,
								Messages.Void.getDefaultInstance()));
			}

			@Override
			public void getPoolingTransactions(
					RpcController controller,
					Messages.Void request,
					RpcCallback<Messages.TransactionList> done) {
				channel.callMethod(
						getDescriptor().getMethods().get(3),
						controller,
						request,
						Messages.TransactionList.getDefaultInstance(),
						RpcUtil.generalizeCallback(
								done,
								Messages.TransactionList.class,
								Messages.TransactionList.getDefaultInstance()));
			}

			@Override
			public void newTransaction(
					RpcController controller,
					Messages.Transaction request,
					RpcCallback<Messages.Void> done) {
				channel.callMethod(
						getDescriptor().getMethods().get(4),
						controller,
						request,
						Messages.Void.getDefaultInstance(),
						RpcUtil.generalizeCallback(
								done,
								Messages.Void.class,
								Messages.Void.getDefaultInstance()));
			}
		}

		public static BlockingInterface newBlockingStub(
				BlockingRpcChannel channel) {
			return new BlockingStub(channel);
		}

		public interface BlockingInterface {
			public Messages.BlockchainDelta syncBlockchainState(
					RpcController controller,
					Messages.BlockchainState request)
					throws ServiceException;

			public Messages.Block getBlock(
					RpcController controller,
					Messages.BlockRequest request)
					throws ServiceException;

			public Messages.Void newBlock(
					RpcController controller,
					Messages.Block request)
					throws ServiceException;

			public Messages.TransactionList getPoolingTransactions(
					RpcController controller,
					Messages.Void request)
					throws ServiceException;

			public Messages.Void newTransaction(
					RpcController controller,
					Messages.Transaction request)
					throws ServiceException;

		}

		private static final class BlockingStub implements BlockingInterface {
			private final BlockingRpcChannel channel;

			private BlockingStub(BlockingRpcChannel channel) {
				this.channel = channel;
			}

			@Override
			public Messages.BlockchainDelta syncBlockchainState(
					RpcController controller,
					Messages.BlockchainState request)
					throws ServiceException {
				return (Messages.BlockchainDelta) channel.callBlockingMethod(
						getDescriptor().getMethods().get(0),
						controller,
						request,
						Messages.BlockchainDelta.getDefaultInstance());
			}

			@Override
			public Messages.Block getBlock(
					RpcController controller,
					Messages.BlockRequest request)
					throws ServiceException {
				return (Messages.Block) channel.callBlockingMethod(
						getDescriptor().getMethods().get(1),
						controller,
						request,
						Messages.Block.getDefaultInstance());
			}

			@Override
			public Messages.Void newBlock(
					RpcController controller,
					Messages.Block request)
					throws ServiceException {
				return (Messages.Void) channel.callBlockingMethod(
						getDescriptor().getMethods().get(2),
						controller,
						request,
						Messages.Void.getDefaultInstance());
			}

			@Override
			public Messages.TransactionList getPoolingTransactions(
					RpcController controller,
					Messages.Void request)
					throws ServiceException {
				return (Messages.TransactionList) channel.callBlockingMethod(
						getDescriptor().getMethods().get(3),
						controller,
						request,
						Messages.TransactionList.getDefaultInstance());
			}

			@Override
			public Messages.Void newTransaction(
					RpcController controller,
					Messages.Transaction request)
					throws ServiceException {
				return (Messages.Void) channel.callBlockingMethod(
						getDescriptor().getMethods().get(4),
						controller,
						request,
						Messages.Void.getDefaultInstance());
			}

		}

		// @@protoc_insertion_point(class_scope:rnd.bytecoin.networking.Node)
	}

	public static Descriptors.FileDescriptor
	getDescriptor() {
		return descriptor;
	}

	// @@protoc_insertion_point(outer_class_scope)
}
